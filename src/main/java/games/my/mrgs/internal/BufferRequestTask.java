package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.api.HttpRequest;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Buffers one request off the caller's thread (mode 1: ahead of the others, 0: after them) and
 * wakes the sending loop, so the request goes out without waiting for the loop's interval.
 */
final class BufferRequestTask implements Runnable {

    static final int MODE_FIRST = 1;

    @NonNull
    private final HttpRequest request;
    private final int mode;

    BufferRequestTask(@NonNull HttpRequest request, int mode) {
        this.request = request;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == MODE_FIRST) {
            TransferManager.bufferRequestFirst(request);
        } else {
            TransferManager.bufferRequestLast(request);
        }

        // Before TransferManager.run there is no loop yet; the request then waits in the buffer.
        final ReentrantLock lock = TransferManager.lock;
        if (lock != null && TransferManager.sendNowCondition != null) {
            lock.lock();
            try {
                TransferManager.sendNowCondition.signal();
            } finally {
                lock.unlock();
            }
        }
    }
}
