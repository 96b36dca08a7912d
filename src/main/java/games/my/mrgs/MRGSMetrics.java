package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Game metrics for the SDK's server. The sender collects them and sends several at once as one
 * "addMetric" request.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSMap get = new MRGSMap("action", "addMetric")
                .addObject("metricId", metricId)
                .addObject("value", value)
                .addObject("level", level)
                .addObject("objectId", objectId);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", get));
    }
}
