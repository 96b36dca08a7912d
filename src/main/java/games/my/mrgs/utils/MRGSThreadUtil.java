package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on the SDK's background threads or on the main thread.
 */
public final class MRGSThreadUtil {

    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * Threads are created as needed and reused; they are daemons, so they never keep the process
     * alive.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MRGSBackground-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MRGSThreadUtil() {
    }

    public static void invokeInBackground(@NonNull Runnable runnable) {
        background.execute(runnable);
    }

    /**
     * Always posted to the main looper, even when called on the main thread, so the runnable runs
     * after the caller returns.
     */
    public static void invokeInUiThread(@NonNull Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to the main looper.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep early and keeps the thread's
     * interrupted flag set.
     */
    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
