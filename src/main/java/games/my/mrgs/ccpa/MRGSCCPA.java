/*
 * Public entry point for CCPA settings. It declares the two preference constants and the abstract
 * queries, and holds one process-wide implementation created lazily from the first Activity passed
 * in.
 */
package games.my.mrgs.ccpa;

import android.app.Activity;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MRGSCCPA {

    public static final int USER_PREFERENCE_SHARE = 0;
    public static final int USER_PREFERENCE_NOT_SHARING = 1;

    /**
     * Lets lint restrict ints annotated with it to the two preference values; SOURCE retention
     * means no check happens at runtime.
     */
    @IntDef ({USER_PREFERENCE_SHARE, USER_PREFERENCE_NOT_SHARING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CCPAPreference {}

    /**
     * volatile so that the double-checked creation below publishes a fully constructed instance to
     * other threads.
     */
    private static volatile MRGSCCPA instance;

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static MRGSCCPA getInstance() {
        // Returns whatever has been created so far; before any call with an Activity this is null.
        return instance;
    }

    @NonNull
    public static MRGSCCPA getInstance(@NonNull Activity activity) {
        // The unsynchronized check skips the lock once an instance exists. The second check inside
        // the lock stops two threads that both saw null from creating two instances. Activities
        // passed on later calls are ignored.
        if (instance == null) {
            synchronized (MRGSCCPA.class) {
                if (instance == null) {
                    instance = new MRGSCCPAImpl(activity);
                }
            }
        }
        return instance;
    }

    public abstract int getCCPAUserPreference();
    public abstract boolean isUnderCCPA();
    public abstract void setCCPAUserPreference(@CCPAPreference int preference);
}
