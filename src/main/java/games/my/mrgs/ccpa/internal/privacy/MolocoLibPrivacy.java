/*
 * Passes consent to the Moloco SDK as a PrivacySettings object whose third flag is the only value
 * that differs between allow (false) and prevent (true). The second flag comes from the COPPA
 * module's underage check on the application context, so both methods need MRGSCOPPA.getInstance()
 * to return a CoppaIml.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.moloco.sdk.publisher.privacy.MolocoPrivacy;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;

public class MolocoLibPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.moloco.sdk.publisher.privacy.MolocoPrivacy";

    public MolocoLibPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            Context ctx = activity.getApplicationContext();
            // If the COPPA instance is not a CoppaIml, the cast throws ClassCastException, which
            // the catch below logs as a failed enable, and no Moloco settings are applied.
            boolean isTaggedForUnderAgeConsent = ((CoppaIml) MRGSCOPPA.getInstance()).isUnderageUser(ctx);
            MolocoPrivacy.setPrivacy(new MolocoPrivacy.PrivacySettings(true, isTaggedForUnderAgeConsent, false));
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Context ctx = activity.getApplicationContext();
            boolean isTaggedForUnderAgeConsent = ((CoppaIml) MRGSCOPPA.getInstance()).isUnderageUser(ctx);
            MolocoPrivacy.setPrivacy(new MolocoPrivacy.PrivacySettings(true, isTaggedForUnderAgeConsent, true));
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
