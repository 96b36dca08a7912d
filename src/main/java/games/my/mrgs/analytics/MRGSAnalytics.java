package games.my.mrgs.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Public face of the analytics module: events for AppsFlyer, and AppsFlyer itself. The module
 * starts it at the SDK's start with the MRGSAppsFlyerParams given to MRGService.service; until
 * then events are dropped with an error in the log.
 */
public abstract class MRGSAnalytics {

    private static volatile MRGSAnalytics instance;

    /**
     * The process-wide instance, the one the module starts.
     */
    @NonNull
    public static MRGSAnalytics getInstance() {
        MRGSAnalytics analytics = instance;
        if (analytics == null) {
            synchronized (MRGSAnalytics.class) {
                analytics = instance;
                if (analytics == null) {
                    analytics = new AnalyticsImpl();
                    instance = analytics;
                }
            }
        }
        return analytics;
    }

    /**
     * Logs an in-app event to AppsFlyer.
     *
     * @param eventName   e.g. "af_level_achieved"
     * @param eventValues the event's values, may be null
     */
    public abstract void sendEvent(@NonNull String eventName, @Nullable Map<String, Object> eventValues);

    @NonNull
    public abstract MRGSAppsFlyer getAppsFlyer();
}
