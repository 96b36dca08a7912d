/*
 * Shared base for per-SDK consent toggles: each subclass names its SDK's main class and implements
 * allowShareData and preventShareData, while this class supplies the existence check and the
 * verbose log lines that subclasses write after each attempt succeeds or throws.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

public abstract class BasePrivacy implements PrivacyLibrary{
    /**
     * PrivacyMediator writes this value under the IABUSPrivacy_String preference key when sharing
     * is allowed, and writes OPT_OUT when sharing is prevented.
     */
    protected final static String OPT_IN = "1YN-";
    protected final static String OPT_OUT = "1YY-";

    @NonNull
    protected Activity activity;

    public BasePrivacy(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    public abstract String getLibraryName();

    @Override
    public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    public void logFailedCall(boolean shouldAllow, @NonNull Throwable e) {
        Log.v("MRGSGDPR", String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s",
                shouldAllow ? "Enabled" : "Disabled", getLibraryName(), e.getMessage()));
    }

    public void logSuccessCall(boolean shouldAllow) {
        Log.v("MRGSGDPR", String.format("<OK> %s CCPA sharing for SDK - %s",
                shouldAllow ? "Enabled" : "Disabled", getLibraryName()));
    }
}
