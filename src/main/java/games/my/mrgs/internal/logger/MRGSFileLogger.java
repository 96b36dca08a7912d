/*
 * Each log call formats one line on the caller's thread and queues it to a single writer thread,
 * which rotates the file when it is too large and then appends the line. The sending flag is only
 * stored and read here.
 */
package games.my.mrgs.internal.logger;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Appends the log to files/mrgs_logs/mrgs.log on its own thread. When the file passes
 * MAX_FILE_SIZE it becomes mrgs.log.1 (replacing the older one) and a new file is started, so at
 * most two files are kept.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSFileLogger implements MRGSLogger {

    private static final String TAG = "MRGSFileLogger";
    public static final String DIR_NAME = "mrgs_logs";
    public static final String FILE_NAME = "mrgs.log";
    /**
     * 512 KiB is 524288 bytes; the size is checked before each write, so the file can pass it by
     * one line.
     */
    private static final long MAX_FILE_SIZE = 512 * 1024;
    /**
     * Indexed by the android.util.Log priority: VERBOSE 2 gives 'V', DEBUG 3 'D', INFO 4 'I', WARN
     * 5 'W', ERROR 6 'E', ASSERT 7 'A'; 0 and 1 give '?'.
     */
    private static final String LEVELS = "??VDIWEA";

    @NonNull
    private final File file;
    @NonNull
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGSFileLogger");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean sendingEnabled = false;

    private MRGSFileLogger(@NonNull File file) {
        this.file = file;
    }

    /**
     * Null when the log directory can't be created.
     */
    @Nullable
    public static MRGSLogger newInstance(@NonNull Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), DIR_NAME);
        // mkdirs also fails when a plain file has the directory's name, and then no logger is
        // made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Couldn't create " + dir);
            return null;
        }
        return new MRGSFileLogger(new File(dir, FILE_NAME));
    }

    @Override
    public void log(int priority, @NonNull String message, @Nullable Throwable throwable) {
        // The time is taken when log is called, not when the line is written; a new formatter is
        // made per call because SimpleDateFormat is not thread-safe.
        final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // For example priority 6 gives "… E/message"; an out-of-range priority such as 9 gives
        // '?'.
        final char level = priority >= 0 && priority < LEVELS.length() ? LEVELS.charAt(priority) : '?';
        final StringBuilder line = new StringBuilder()
                .append(time).append(' ').append(level).append('/').append(message).append('\n');
        if (throwable != null) {
            line.append(Log.getStackTraceString(throwable)).append('\n');
        }
        // Write errors stay on the writer thread and only reach logcat; the caller never sees
        // them.
        writer.execute(() -> append(line.toString()));
    }

    @Override
    public void setSendingEnabled(boolean enabled) {
        sendingEnabled = enabled;
    }

    @Override
    public boolean isSendingEnabled() {
        return sendingEnabled;
    }

    private void append(@NonNull String text) {
        // For example at 600000 bytes the old mrgs.log.1 is deleted and mrgs.log renamed to it; if
        // the rename fails, writing goes on appending to the large file.
        if (file.length() > MAX_FILE_SIZE) {
            File old = new File(file.getPath() + ".1");
            if (old.exists() && !old.delete()) {
                Log.e(TAG, "Couldn't delete " + old);
            }
            if (!file.renameTo(old)) {
                Log.e(TAG, "Couldn't rotate " + file);
            }
        }
        // Opening in append mode creates a new mrgs.log after a rotation.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(text);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't write the log: " + e);
        }
    }
}
