/*
 * Sets the allow_personalized_ads user property on the activity's FirebaseAnalytics instance to
 * match the consent choice, catching and logging any error.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {

    private final static String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

    public FirebaseAnalyticsPrivacy(@NonNull Activity activity) {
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
            // The property value is the string "true", not a boolean, because setUserProperty
            // takes string values.
            FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "true");
            // Enabling also turns analytics collection on; preventShareData only changes the
            // property and leaves collection as it was.
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "false");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
