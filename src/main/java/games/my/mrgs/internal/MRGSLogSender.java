package games.my.mrgs.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the SDK's log file to the server while the server asks for it (a test response turns
 * the logger's sending on). Each pass of the sender queues what the log gained since the last
 * delivered part as one "LogToServer" request; the request's log_name carries the file and the
 * offset where the part ends, and a successful answer moves the delivered offset there.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class MRGSLogSender {

    private static final int MAX_PART_BYTES = 64 * 1024;
    /**
     * A part with no answer after this long is sent again.
     */
    private static final long RESEND_AFTER_MS = 60 * 1000;

    @Nullable
    private final MRGSLogger logger;
    private long deliveredOffset = 0;
    private long pendingOffset = -1;
    private long pendingSince = 0;

    MRGSLogSender(@Nullable MRGSLogger logger) {
        this.logger = logger;
    }

    /**
     * Queues the next part of the log when sending is on and no part is waiting for its answer.
     */
    @WorkerThread
    synchronized void sendIfReady() {
        if (logger == null || !logger.isSendingEnabled()) {
            return;
        }
        if (pendingOffset >= 0 && System.currentTimeMillis() - pendingSince < RESEND_AFTER_MS) {
            return;
        }
        Context context = MRGService.getAppContext();
        if (context == null) {
            return;
        }
        File file = new File(new File(context.getFilesDir(), MRGSFileLogger.DIR_NAME), MRGSFileLogger.FILE_NAME);
        long length = file.length();
        // A rotated log starts again from its beginning.
        if (length < deliveredOffset) {
            deliveredOffset = 0;
        }
        if (length == deliveredOffset) {
            return;
        }
        try {
            String part = read(file, deliveredOffset, (int) Math.min(length - deliveredOffset, MAX_PART_BYTES));
            long end = deliveredOffset + Math.min(length - deliveredOffset, MAX_PART_BYTES);
            pendingOffset = end;
            pendingSince = System.currentTimeMillis();
            MRGSTransferManager.addToSendingBuffer(LogToServerRequest.create(file.getName() + ":" + end, part));
        } catch (IOException e) {
            MRGSLog.d("MRGSLogSender couldn't read the log: " + e);
        }
    }

    /**
     * Called with every successful answer; only answers to log parts move the delivered offset.
     */
    synchronized void onRequestSuccess(@Nullable String result, @NonNull MRGSMap params) {
        Object logName = params.getFromPath("SENDING_PARAMS", "log_name");
        if (!(logName instanceof String)) {
            return;
        }
        String name = (String) logName;
        try {
            long end = Long.parseLong(name.substring(name.lastIndexOf(':') + 1));
            if (end > deliveredOffset) {
                deliveredOffset = end;
            }
            if (end >= pendingOffset) {
                pendingOffset = -1;
            }
        } catch (NumberFormatException e) {
            MRGSLog.d("MRGSLogSender: unknown log part " + name);
        }
    }

    @NonNull
    private static String read(@NonNull File file, long offset, int count) throws IOException {
        byte[] bytes = new byte[count];
        try (InputStream in = new FileInputStream(file)) {
            long skipped = 0;
            while (skipped < offset) {
                long step = in.skip(offset - skipped);
                if (step <= 0) {
                    throw new IOException("log shorter than " + offset);
                }
                skipped += step;
            }
            int read = 0;
            while (read < count) {
                int step = in.read(bytes, read, count - read);
                if (step < 0) {
                    break;
                }
                read += step;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        }
    }
}
