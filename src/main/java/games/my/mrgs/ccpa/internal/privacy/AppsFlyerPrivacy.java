package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

/**
 * The choice goes to AppsFlyer as its sharing filter for partners: "all" for an opt-out, so that
 * AppsFlyer shares the user's data with no partner; an empty list lifts the filter.
 */
class AppsFlyerPrivacy extends BasePrivacy {

    private final static String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib";
    private final static String ALL_PARTNERS = "all";

    public AppsFlyerPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    @NonNull
    public String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            AppsFlyerLib.getInstance().setSharingFilterForPartners();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            AppsFlyerLib.getInstance().setSharingFilterForPartners(ALL_PARTNERS);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
