package games.my.mrgs.internal.appsflyer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Implemented by an AppsFlyer module (the AppsFlyerProvider) that logs the purchases given to
 * MRGSMetrics.addPurchase to AppsFlyer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface AppsFlyerPurchaseReceiver {

    /**
     * @param receipt the request that reports the purchase to the SDK's server, or null for an
     *                event that makes none (CustomPurchaseEvent)
     */
    void onPurchase(@NonNull MRGSPurchaseEvent event, @Nullable MRGSRequest.BankCheckReceipt receipt);
}
