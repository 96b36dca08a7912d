/*
 * Body of a never-ending sender thread. It loads stored requests into the buffer and waits for the
 * advertising ID. It then repeats a pass under MRGSTransferManager.lock that merges metrics, sends
 * logs and sends data.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;

import java.util.concurrent.TimeUnit;

public final class TransferLoop implements Runnable {

    @Override
    public void run() {

        MRGSTransferManager.openSendingBuffer();

        // At most five one-second waits, ending early once the advertising ID is set; an interrupt
        // during this wait is ignored.
        for (int i = 0; i < 5 && !MRGSDevice.getInstance().isAdvertisingIdSet(); i++) {

            try {
                // wait advertising id
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        while (true) {

            MRGSTransferManager.lock.lock();
            try {
                MRGSTransferManager.tryToMergeMetrics();
                MRGSTransferManager.logSender.sendIfReady();
                MRGSTransferManager.tryToSendData();

                // await releases the lock while it waits, so other holders such as a sendNow task
                // can run. An interrupt triggers a forced sendData.
                MRGSTransferManager.sendNowCondition.await(MRGSTransferManager.SEND_INTERVAL_S, TimeUnit.SECONDS); // wait for force condition or timeout
            } catch (InterruptedException e) {
                MRGSTransferManager.sendData();//force
            } catch (RuntimeException e) {
                // One failed pass does not end the sender.
                MRGSLog.error("MRGSTransferManager send pass failed", e);
            } finally {
                MRGSTransferManager.lock.unlock();
            }
        }
    }
}
