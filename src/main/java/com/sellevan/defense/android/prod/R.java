package com.sellevan.defense.android.prod;

public final class R {
  private R() {
  }

  public static final class xml {
    public static int file_paths = 2132082690;

    public static int network_security_config = 2132082694;

    private xml() {
    }
  }

  public static final class string {
    public static int admob_app_id = 2131886109;

    public static int app_name = 2131886165;

    public static int deep_link_host = 2131886219;

    public static int default_notification_channel_id = 2131886220;

    public static int default_web_client_id = 2131886221;

    public static int error_report_name = 2131886222;

    public static int facebook_app_id = 2131886223;

    public static int facebook_client_token = 2131886224;

    public static int fb_login_protocol_scheme = 2131886228;

    public static int game_view_content_description = 2131886230;

    public static int gcm_defaultSenderId = 2131886231;

    public static int google_api_key = 2131886232;

    public static int google_app_id = 2131886233;

    public static int google_crash_reporting_api_key = 2131886234;

    public static int google_play_services_app_id = 2131886235;

    public static int google_storage_bucket = 2131886236;

    public static int night_notification_channel_description = 2131886240;

    public static int night_notification_channel_id = 2131886241;

    public static int night_notification_channel_name = 2131886242;

    public static int project_id = 2131886253;

    public static int regular_notification_channel_description = 2131886254;

    public static int regular_notification_channel_name = 2131886255;

    public static int send_to = 2131886264;

    private string() {
    }
  }

  public static final class drawable {
    public static int icon_notification = 2131230994;

    public static int icon_status_bar = 2131230995;

    private drawable() {
    }
  }

  public static final class style {
    public static int GHLTextInputDialog = 2131951818;

    public static int notification_text_style = 2131952054;

    public static int notification_title_style = 2131952055;

    public static int rbx_theme = 2131952056;

    private style() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_background = 2131689473;

    public static int ic_launcher_foreground = 2131689474;

    private mipmap() {
    }
  }
}
