package games.my.mrgs.internal.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Keeps the SDK's log beyond logcat. Sending of the log to the server is off until the server
 * asks for it (a test response).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGSLogger {

    /**
     * @param priority an android.util.Log priority
     */
    void log(int priority, @NonNull String message, @Nullable Throwable throwable);

    void setSendingEnabled(boolean enabled);

    boolean isSendingEnabled();
}
