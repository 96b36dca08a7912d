package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Public face of the event tracker: events go to the SDK's server in batches (see Tracker).
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    /**
     * Tracks an event with optional parameters; the event name picks its endpoint.
     */
    public static void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> params) {
        Tracker.getInstance().trackEvent(eventName, params);
    }

    /**
     * Parameters added to every later custom event; they replace the earlier defaults.
     */
    public static void setDefaultEventParameters(@NonNull Map<String, Object> params) {
        Tracker.getInstance().setDefaultEventParameters(params);
    }

    /**
     * Tracks revenue from an ad shown through a mediation network.
     */
    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                      double revenue, @NonNull String currencyCode) {
        trackAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyCode, null);
    }

    /**
     * As above; params may carry auction_id, ad_unit, ad_type and ad_unit_name, and any other
     * parameter is sent in customParams.
     */
    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                      double revenue, @NonNull String currencyCode,
                                      @Nullable Map<String, String> params) {
        Tracker.getInstance().trackAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
    }
}
