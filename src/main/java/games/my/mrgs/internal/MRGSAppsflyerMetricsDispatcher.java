package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.util.Map;

/**
 * Passes ad revenue on to AppsFlyer when the remote config turns AppsFlyer ad revenue reporting on
 * (afAdRevenueReportingEnabled) and the AppsFlyer module takes ad revenue (AdRevenueReceiver).
 * Otherwise it only logs why nothing was passed on.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSAppsflyerMetricsDispatcher {

    /**
     * Implemented by an AppsFlyer module (the AppsFlyerProvider) that reports ad revenue.
     */
    public interface AdRevenueReceiver {
        void onAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                         @NonNull String currencyCode, double revenue, @Nullable Map<String, String> params);
    }

    private MRGSAppsflyerMetricsDispatcher() {
    }

    public static void dispatchAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                         @NonNull String currencyCode, double revenue,
                                         @Nullable Map<String, String> params) {
        final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (config == null || !config.isAfAdRevenueReportingEnabled()) {
            MRGSLog.vp("MRGSAppsflyerMetricsDispatcher: AppsFlyer ad revenue reporting is off");
            return;
        }

        final AppsFlyerProvider provider = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
        if (!(provider instanceof AdRevenueReceiver)) {
            MRGSLog.vp("MRGSAppsflyerMetricsDispatcher: no AppsFlyer module takes ad revenue");
            return;
        }

        ((AdRevenueReceiver) provider).onAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
    }
}
