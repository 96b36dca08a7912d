/*
 * Passes the consent choice to the Bigo ads SDK through direct calls on BigoAdSdk, setting both
 * GDPR and CCPA consent for the activity. Any Throwable, including a missing SDK class at run
 * time, is caught and logged instead of propagating.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

public class BigoAdPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "sg.bigo.ads.BigoAdSdk";

    public BigoAdPrivacy(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void allowShareData() {
        try {
            BigoAdSdk.setUserConsent(activity, ConsentOptions.GDPR, true);
            BigoAdSdk.setUserConsent(activity, ConsentOptions.CCPA, true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            BigoAdSdk.setUserConsent(activity, ConsentOptions.GDPR, true);
            // Only the CCPA flag differs from allowShareData; the GDPR flag is set to true in both
            // methods.
            BigoAdSdk.setUserConsent(activity, ConsentOptions.CCPA, false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @Override
    @NonNull
    public String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
