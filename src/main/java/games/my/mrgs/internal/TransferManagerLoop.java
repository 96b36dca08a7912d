package games.my.mrgs.internal;

import java.util.concurrent.TimeUnit;

/**
 * TransferManager's sending thread: restores the requests stored by an earlier run, then sends
 * every SEND_INTERVAL_S seconds, or at once when a buffered request signals sendNowCondition.
 */
final class TransferManagerLoop implements Runnable {

    private static final int SEND_INTERVAL_S = 5;

    @Override
    public void run() {

        TransferManager.openSendingBuffer();

        while (true) {

            TransferManager.lock.lock();
            try {
                TransferManager.tryToSendData();

                // await releases the lock while waiting, so a signal can arrive meanwhile.
                TransferManager.sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; it only triggers an extra pass.
                TransferManager.tryToSendData();
            } finally {
                TransferManager.lock.unlock();
            }
        }
    }
}
