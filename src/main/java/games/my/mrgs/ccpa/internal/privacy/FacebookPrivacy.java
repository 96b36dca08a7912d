/*
 * Toggles Facebook Limited Data Use through FacebookSdk.setDataProcessingOptions, logging the
 * outcome of each call.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;

class FacebookPrivacy extends BasePrivacy {
    private final static String LIBRARY_CLASS = "com.facebook.FacebookSdk";

    public FacebookPrivacy(@NonNull Activity activity) {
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
            // An empty options array is passed, unlike the LDU entry that preventShareData sets;
            // any error is caught and logged as a failed enable.
            FacebookSdk.setDataProcessingOptions(new String[]{
            });
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            // Unlike allowShareData, this uses the three-argument overload together with the LDU
            // option.
            FacebookSdk.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
