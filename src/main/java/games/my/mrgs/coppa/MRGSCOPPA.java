package games.my.mrgs.coppa;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * Entry point of the COPPA flow. getInstance is the only place that creates the implementation,
 * and it is always a CoppaIml.
 */
public abstract class MRGSCOPPA {

    /**
     * Single-method form of the flow result. Both arguments are nullable, so a handler has to
     * check each one.
     */
    public interface OnShowResultCallback {
        void onShowResult(@Nullable MRGSCOPPAShowResult result, @Nullable MRGSError error);
    }

    /**
     * Listener form of the same result, split into a failure method and a finish method.
     */
    public interface OnShowResultListener {

        void onShowFailed(@NonNull MRGSError error);

        void onShowFinished(@NonNull MRGSCOPPAShowResult result);
    }

    protected static final String TAG = "MRGSCOPPA";

    private static volatile MRGSCOPPA instance;

    @NonNull
    public static MRGSCOPPA getInstance() {
        // The field is read once into a local, so the unlocked fast path and the return use the
        // same value.
        MRGSCOPPA result = instance;
        if (result == null) {
            // The lock is taken only on first use. The second check inside it stops two threads
            // from each creating an instance.
            synchronized (MRGSCOPPA.class) {
                result = instance;
                if (result == null) {
                    instance = result = new CoppaIml();
                }
            }
        }
        return result;
    }

    /**
     * Provide the application identifier and secret key.
     *
     * @param appId     The current application identifier.
     * @param appSecret The current application secret key.
     */
    public abstract void setUp(@NonNull String appId, @NonNull String appSecret);

    /**
     * Returns the parameters of the COPPA flow.
     */
    @NonNull
    public abstract MRGSCOPPAParameters getParameters();

    /**
     * Show the COPPA flow if necessary.
     *
     * @param activity current activity.
     */
    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity);

    /**
     * Show the COPPA flow if necessary.
     *
     * @param activity current activity.
     * @param callback receives the result of the flow.
     */
    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity, OnShowResultCallback callback);

    /**
     * Set the listener notified about the result of the COPPA flow.
     *
     * @param listener - callback {@link OnShowResultListener}.
     */
    public abstract void setOnShowResultListener(@Nullable OnShowResultListener listener);
}
