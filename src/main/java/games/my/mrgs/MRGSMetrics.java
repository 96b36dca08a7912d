package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.appsflyer.AppsFlyerPurchaseReceiver;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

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

    /**
     * Reports a purchase made without the SDK's billing: the SDK's server gets its receipt (a
     * BankCheckReceipt request, sent at once), and the AppsFlyer module, when there is one, logs
     * it with its price and currency. A CustomPurchaseEvent makes no receipt and goes to AppsFlyer
     * only. An event that can't make its receipt (missing or unreadable data) is logged and
     * dropped.
     */
    public static void addPurchase(@NonNull MRGSPurchaseEvent event) {
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).addPurchase();

        MRGSRequest.BankCheckReceipt receipt = null;
        if (!(event instanceof CustomPurchaseEvent)) {
            final MRGSRequest request;
            try {
                request = event.toRequest();
            } catch (RuntimeException e) {
                MRGSLog.error("MRGSMetrics.addPurchase: " + event.billing + " purchase dropped: " + e.getMessage());
                return;
            }
            if (request instanceof MRGSRequest.BankCheckReceipt) {
                receipt = (MRGSRequest.BankCheckReceipt) request;
            }
            // AppsFlyer reads the receipt first: once queued, the sender adds its own params to it
            // on another thread.
            logToAppsFlyer(event, receipt);
            MRGSTransferManager.addToSendingBuffer(request);
        } else {
            logToAppsFlyer(event, null);
        }
    }

    private static void logToAppsFlyer(@NonNull MRGSPurchaseEvent event, @Nullable MRGSRequest.BankCheckReceipt receipt) {
        final AppsFlyerProvider provider = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
        if (provider instanceof AppsFlyerPurchaseReceiver) {
            ((AppsFlyerPurchaseReceiver) provider).onPurchase(event, receipt);
        } else {
            MRGSLog.vp("MRGSMetrics.addPurchase: no AppsFlyer module takes purchases");
        }
    }
}
