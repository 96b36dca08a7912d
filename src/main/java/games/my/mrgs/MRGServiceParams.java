/*
 * Holds the app credentials, platform and option flags used to start the service. Instances come
 * from init, which checks the three required values, or from a JSONObject written by toJson. The
 * option fields stay mutable through setters, so copy gives an independent snapshot. toJson and
 * the JSON constructor share the J_ key names and defaults, and the copy constructor lists the
 * same fields, so a new option needs adding in all three places.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for MRGS Params with app credentials and configuration options.
 *
 * @see MRGSPlatform
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class MRGServiceParams {

    // The billing version used when nothing else sets it, both for new params and when the JSON
    // has no billing_version key.
    public static final int DEFAULT_BILLING_VERSION = 1;

    // These names are the JSON keys read back by the JSON constructor. Changing one makes
    // previously written JSON lose that option, which then falls back to its default.
    private static final String J_APP_ID = "app_id";
    private static final String J_APP_SECRET = "app_secret";
    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUGGABLE = "is_debuggable";
    private static final String J_TEST_DEVICE = "is_test_device";
    private static final String J_CRASH_REPORT_ENABLED = "is_crash_report_enabled";
    private static final String J_PUSH_ICON = "push_icon";
    private static final String J_PUSH_ICON_LARGE = "push_icon_large";
    private static final String J_DEFERRED_PUSH_START = "deferred_push_start";
    private static final String J_CLEAR_NOTIFICATION_TRAY = "clear_notification_tray_enabled";
    private static final String J_SUBSTITUTION_BILLING = "substitution_billing";
    private static final String J_AUTOMATIC_PAYMENT_TRACKING = "automatic_payment_tracking";
    private static final String J_UTM_SOURCE = "utm_source";
    private static final String J_USER_ANONYMIZATION = "user_anonymization";
    private static final String J_BILLING_VERSION = "billing_version";

    // Set once at construction. init and the JSON constructor reject an empty appId or appSecret,
    // but the public three-argument constructor stores whatever it is given.
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;

    // These defaults apply to params built by init. The JSON constructor gives a missing key the
    // same default.
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String pushIcon = null;
    private String pushIconLarge = null;
    private boolean deferredPushStart = false;
    // isClearNotificationTrayEnabled and automaticPaymentTracking are the only flags that start
    // true; every other boolean starts false.
    private boolean isClearNotificationTrayEnabled = true;
    private boolean isUserAnonymizationEnabled = false;
    private int billingVersion = DEFAULT_BILLING_VERSION;
    // Read by both getBillingSubstitution and getSubstitutionBilling and written by both matching
    // setters, so the two names refer to one setting.
    @Nullable
    private String substitutionBilling = null;
    private boolean automaticPaymentTracking = true;
    private String utmSource = null;

    // Applies the Preconditions checks on id, secret and platform before constructing. The direct
    // constructor skips them.
    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");

        return new MRGServiceParams(appId, appSecret, platform);
    }

    // Stores the three values without any checks; init calls it after validating them.
    @VisibleForTesting
    public MRGServiceParams(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    // Copies every field one by one. Setters called later on either instance do not affect the
    // other.
    @VisibleForTesting
    public MRGServiceParams(@NonNull MRGServiceParams params) {
        this.appId = params.appId;
        this.appSecret = params.appSecret;
        this.platform = params.platform;
        this.isDebuggable = params.isDebuggable;
        this.isTestDevice = params.isTestDevice;
        this.isCrashReportEnabled = params.isCrashReportEnabled;
        this.pushIcon = params.pushIcon;
        this.pushIconLarge = params.pushIconLarge;
        this.deferredPushStart = params.deferredPushStart;
        this.isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled;
        this.substitutionBilling = params.substitutionBilling;
        this.automaticPaymentTracking = params.automaticPaymentTracking;
        this.utmSource = params.utmSource;
        this.isUserAnonymizationEnabled = params.isUserAnonymizationEnabled;
        this.billingVersion = params.billingVersion;
    }

    // Reads the format written by toJson. appId and appSecret must be non-empty, and the platform
    // name must be one that MRGSPlatform.from accepts; otherwise a JSONException is thrown.
    // A missing key keeps the default that init gives.
    @VisibleForTesting
    public MRGServiceParams(@NonNull JSONObject json) throws JSONException {
        // optString returns an empty string for a missing key, so a missing appId or appSecret
        // fails the emptiness check just as an empty one does.
        appId = json.optString(J_APP_ID);
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        appSecret = json.optString(J_APP_SECRET);
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        try {
            platform = MRGSPlatform.from(json.optString(J_PLATFORM));
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException from MRGSPlatform.from is rethrown as a JSONException,
            // so callers of from handle a single exception type.
            throw new JSONException("Invalid MRGS platform: " + json.optString(J_PLATFORM));
        }

        isDebuggable = json.optBoolean(J_DEBUGGABLE, false);
        isTestDevice = json.optBoolean(J_TEST_DEVICE, false);
        isCrashReportEnabled = json.optBoolean(J_CRASH_REPORT_ENABLED, false);
        // With a null fallback, a missing optional string reads back as null, matching the keys
        // toJson leaves out.
        pushIcon = json.optString(J_PUSH_ICON, null);
        pushIconLarge = json.optString(J_PUSH_ICON_LARGE, null);
        deferredPushStart = json.optBoolean(J_DEFERRED_PUSH_START, false);
        isClearNotificationTrayEnabled = json.optBoolean(J_CLEAR_NOTIFICATION_TRAY, true);
        substitutionBilling = json.optString(J_SUBSTITUTION_BILLING, null);
        automaticPaymentTracking = json.optBoolean(J_AUTOMATIC_PAYMENT_TRACKING, true);
        utmSource = json.optString(J_UTM_SOURCE, null);
        isUserAnonymizationEnabled = json.optBoolean(J_USER_ANONYMIZATION, false);
        // optInt falls back to DEFAULT_BILLING_VERSION, which is 1, when the key is missing.
        billingVersion = json.optInt(J_BILLING_VERSION, DEFAULT_BILLING_VERSION);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // putOpt skips null values. An unset pushIcon, pushIconLarge, substitutionBilling or
        // utmSource is left out of the JSON rather than written as null, and reading it back
        // restores null.
        JSONObject json = new JSONObject();
        json.putOpt(J_APP_ID, appId);
        json.putOpt(J_APP_SECRET, appSecret);
        // The platform is stored by its platformName, which MRGSPlatform.from must accept on the
        // way back for the JSON constructor to succeed.
        json.putOpt(J_PLATFORM, platform.platformName);
        json.putOpt(J_DEBUGGABLE, isDebuggable);
        json.putOpt(J_TEST_DEVICE, isTestDevice);
        json.putOpt(J_CRASH_REPORT_ENABLED, isCrashReportEnabled);
        json.putOpt(J_PUSH_ICON, pushIcon);
        json.putOpt(J_PUSH_ICON_LARGE, pushIconLarge);
        json.putOpt(J_DEFERRED_PUSH_START, deferredPushStart);
        json.putOpt(J_CLEAR_NOTIFICATION_TRAY, isClearNotificationTrayEnabled);
        json.putOpt(J_SUBSTITUTION_BILLING, substitutionBilling);
        json.putOpt(J_AUTOMATIC_PAYMENT_TRACKING, automaticPaymentTracking);
        json.putOpt(J_UTM_SOURCE, utmSource);
        json.putOpt(J_USER_ANONYMIZATION, isUserAnonymizationEnabled);
        json.putOpt(J_BILLING_VERSION, billingVersion);
        return json;
    }

    @NonNull
    public MRGServiceParams copy() {
        // Returns a separate instance, so changing the copy through setters leaves this one
        // unchanged.
        return new MRGServiceParams(this);
    }

    // Same as the JSON constructor, limited to library code by RestrictTo.
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @NonNull
    public static MRGServiceParams from(@NonNull JSONObject json) throws JSONException {
        return new MRGServiceParams(json);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    @Nullable
    public String getBillingSubstitution() {
        return substitutionBilling;
    }

    // Returns the stored billing version: the default, a value from the setter, or billing_version
    // read from JSON.
    public int getBillingVersionAtFirstRun() {
        return billingVersion;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    @Nullable
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    @Nullable
    public String getSubstitutionBilling() {
        return substitutionBilling;
    }

    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    public boolean isAutomaticPaymentTracking() {
        return automaticPaymentTracking;
    }

    public boolean isClearNotificationTrayEnabled() {
        return isClearNotificationTrayEnabled;
    }

    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    public boolean isTestDevice() {
        return isTestDevice;
    }

    public boolean isUserAnonymizationEnabled() {
        return isUserAnonymizationEnabled;
    }

    // Setters change this instance in place; hand out copy() where a change must not be seen by
    // other holders.
    public void setAutomaticPaymentTracking(boolean automaticPaymentTracking) {
        this.automaticPaymentTracking = automaticPaymentTracking;
    }

    public void setBillingSubstitution(@Nullable String substitution) {
        this.substitutionBilling = substitution;
    }

    // Any int is stored as given; no range is enforced here.
    public void setBillingVersionAtFirstRun(int version) {
        this.billingVersion = version;
    }

    public void setClearNotificationTrayEnabled(boolean enabled) {
        isClearNotificationTrayEnabled = enabled;
    }

    public void setCrashReportEnabled(boolean enabled) {
        this.isCrashReportEnabled = enabled;
    }

    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    public void setDeferredPushStart(boolean deferredPushStart) {
        this.deferredPushStart = deferredPushStart;
    }

    public void setPushIcon(@Nullable String pushIcon) {
        this.pushIcon = pushIcon;
    }

    public void setPushIconLarge(@Nullable String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    public void setSubstitutionBilling(@Nullable String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    public void setTestDevice(boolean testDevice) {
        isTestDevice = testDevice;
    }

    public void setUserAnonymizationEnabled(boolean userAnonymizationEnabled) {
        isUserAnonymizationEnabled = userAnonymizationEnabled;
    }

    public void setUtmSource(@Nullable String utmSource) {
        this.utmSource = utmSource;
    }

    @NonNull
    @Override
    public String toString() {
        // The secret goes through MRGSStringUtils.cutCredentials instead of being appended
        // directly. The four optional strings appear only when non-null, so a default instance
        // prints no pushIcon, pushIconLarge, utmSource or substitutionBilling entry.
        final StringBuilder builder = new StringBuilder();
        builder.append("MRGServiceParams{");
        builder.append("appId='").append(appId).append('\'');
        builder.append(", appSecret='").append(MRGSStringUtils.cutCredentials(appSecret)).append('\'');
        builder.append(", platform=").append(platform);
        builder.append(", isDebuggable=").append(isDebuggable);
        builder.append(", isTestDevice=").append(isTestDevice);
        builder.append(", isCrashReportEnabled=").append(isCrashReportEnabled);
        if (pushIcon != null) {
            builder.append(", pushIcon='").append(pushIcon).append('\'');
        }
        if (pushIconLarge != null) {
            builder.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }
        if (utmSource != null) {
            builder.append(", utmSource='").append(utmSource).append('\'');
        }
        if (substitutionBilling != null) {
            builder.append(", substitutionBilling='").append(substitutionBilling).append('\'');
        }
        builder.append(", isClearNotificationTrayEnabled=").append(isClearNotificationTrayEnabled);
        builder.append(", isUserAnonymizationEnabled=").append(isUserAnonymizationEnabled);
        builder.append(", automaticPaymentTracking=").append(automaticPaymentTracking);
        builder.append('}');
        return builder.toString();
    }
}
