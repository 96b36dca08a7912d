/*
 * Wraps a caller-built MRGSRevenue for a purchase with no store receipt. toRequest always throws
 * IllegalArgumentException, so this event is never turned into a request.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSRequest;

/**
 * Custom purchase event.
 */
public final class CustomPurchaseEvent extends MRGSPurchaseEvent {

    public final MRGSRevenue revenue;

    public CustomPurchaseEvent(MRGSRevenue revenue) {
        super("custom", true, null);
        this.revenue = revenue;
    }

    @Override
    public MRGSRequest toRequest() {
        throw new IllegalArgumentException("CustomPurchaseEvent can't converted to MRGSRequest.");
    }
}
