package games.my.mrgs;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Reports uncaught exceptions to the SDK's server when crash reports are on in the service
 * options.
 */
public final class MRGSCrashReports {

    private MRGSCrashReports() {
    }

    /**
     * Installs CrashReportHandler on the thread, chained to the handler it had. Does nothing when
     * crash reports are off or the thread already has it.
     */
    public static void subscribe(@NonNull Thread thread) {
        if (!MRGService.getInstance().isCrashReportEnabled()) {
            return;
        }
        // With no handler of its own, a thread answers with its group, which hands the exception on
        // to the default handler; chaining to it keeps that behaviour.
        Thread.UncaughtExceptionHandler current = thread.getUncaughtExceptionHandler();
        if (current instanceof CrashReportHandler) {
            return;
        }
        thread.setUncaughtExceptionHandler(new CrashReportHandler(current));
    }

    /**
     * Logs the exception and queues a "crashReport" request with its stack trace. The process may
     * end right after the handler, so the queue is saved at once and an unsent report goes out at
     * the next start.
     */
    public static void logAndSendException(@NonNull Thread thread, @NonNull Throwable throwable) {
        MRGSLog.error("Uncaught exception in thread " + thread.getName(), throwable);
        try {
            MRGSMap post = new MRGSMap();
            post.put("thread", thread.getName());
            post.put("exception", throwable.getClass().getName());
            post.put("message", String.valueOf(throwable.getMessage()));
            post.put("stackTrace", Log.getStackTraceString(throwable));

            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap("action", "crashReport"));
            request.put("POST", post);
            request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));

            MRGSTransferManager.addToSendingBuffer(request);
            MRGSTransferManager.saveSendingBufferSync();
        } catch (Throwable t) {
            // A failing report must not hide the original crash from the previous handler.
            Log.e("MRGService", "Couldn't queue the crash report: " + t, t);
        }
    }
}
