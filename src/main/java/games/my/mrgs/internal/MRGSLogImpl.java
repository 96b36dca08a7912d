/*
 * One lazily created instance holds the optional logger that setLogger swaps; log writes each
 * message to logcat under one tag, then repeats it to whichever logger is set at that moment.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.logger.MRGSLogger;

/**
 * Backend of MRGSLog: writes to logcat and, once MRGServiceImpl has set one, to the SDK's logger.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSLogImpl {

    private static final String TAG = "MRGService";

    private static volatile MRGSLogImpl instance;

    @Nullable
    private volatile MRGSLogger logger;

    private MRGSLogImpl() {
    }

    @NonNull
    public static MRGSLogImpl getInstance() {
        MRGSLogImpl logImpl = instance;
        if (logImpl == null) {
            synchronized (MRGSLogImpl.class) {
                // Checked again under the lock, so two threads that both saw null create only one
                // instance.
                logImpl = instance;
                if (logImpl == null) {
                    logImpl = new MRGSLogImpl();
                    instance = logImpl;
                }
            }
        }
        return logImpl;
    }

    /**
     * Null stops logging to a logger.
     */
    public void setLogger(@Nullable MRGSLogger logger) {
        this.logger = logger;
    }

    /**
     * @param priority an android.util.Log priority, e.g. Log.DEBUG
     */
    public void log(int priority, @NonNull String message, @Nullable Throwable throwable) {
        if (throwable != null) {
            // Logcat gets the stack trace appended after a newline; the logger receives message
            // and throwable separately.
            Log.println(priority, TAG, message + '\n' + Log.getStackTraceString(throwable));
        } else {
            Log.println(priority, TAG, message);
        }
        // One read of the volatile field keeps a concurrent setLogger(null) from clearing it
        // between check and call.
        MRGSLogger current = logger;
        if (current != null) {
            current.log(priority, message, throwable);
        }
    }
}
