/*
 * Tracks whether purchase reporting or billing was used, and turns that into an integration
 * recommendation. Each flag only ever goes from false to true.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CoreDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGService (core)";

    private boolean isAddPurchaseCalled;
    private boolean isBillingEnabled;

    private CoreDiagnostic() {
    }

    public void addPurchase() {
        isAddPurchaseCalled = true;
    }

    public void billingEnabled() {
        isBillingEnabled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // No integration result text for this module, so this is always empty.
        return "";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        // The hint appears only when neither addPurchase nor billingEnabled has been called.
        // Either one alone removes it.
        if (!isAddPurchaseCalled && !isBillingEnabled) {
            return "If You are not using MRGS Billing API, please provide purchase info with method MRGSMetrics#addPurchase(MRGSPurchaseEvent).\n";
        }
        return "";
    }

}
