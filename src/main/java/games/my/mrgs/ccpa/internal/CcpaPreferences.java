package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The CCPA state of the install in its own private preferences file "mrgs.ccpa", so that a reset
 * can clear the whole file: the user's preference, whether the user is under CCPA, and whether the
 * external SDKs were told not to share data.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CcpaPreferences {

    private static final String PREFS_NAME = "mrgs.ccpa";

    @NonNull
    private final Context context;

    public CcpaPreferences(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    public SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The application context.
     */
    @NonNull
    public Context context() {
        return context;
    }
}
