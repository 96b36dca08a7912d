package games.my.mrgs;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSLogImpl;

/**
 * The SDK's log. Messages go to logcat under the tag "MRGService" and, once the SDK has started,
 * to its log file as well (MRGSLogImpl).
 */
public final class MRGSLog {

    private MRGSLog() {
    }

    public static void d(@Nullable String message) {
        MRGSLogImpl.getInstance().log(Log.DEBUG, String.valueOf(message), null);
    }

    /**
     * Verbose detail, e.g. request and response contents.
     */
    public static void vp(@Nullable String message) {
        MRGSLogImpl.getInstance().log(Log.VERBOSE, String.valueOf(message), null);
    }

    public static void warning(@Nullable String message) {
        MRGSLogImpl.getInstance().log(Log.WARN, String.valueOf(message), null);
    }

    public static void error(@Nullable String message) {
        MRGSLogImpl.getInstance().log(Log.ERROR, String.valueOf(message), null);
    }

    public static void error(@Nullable String message, @Nullable Throwable throwable) {
        MRGSLogImpl.getInstance().log(Log.ERROR, String.valueOf(message), throwable);
    }

    public static void error(@NonNull Throwable throwable) {
        MRGSLogImpl.getInstance().log(Log.ERROR, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Logs the calling method as "Class.method()".
     */
    public static void function() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // [0] is getStackTrace, [1] this method, [2] the caller.
        if (trace.length > 2) {
            String className = trace[2].getClassName();
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            MRGSLogImpl.getInstance().log(Log.VERBOSE, simpleName + "." + trace[2].getMethodName() + "()", null);
        }
    }
}
