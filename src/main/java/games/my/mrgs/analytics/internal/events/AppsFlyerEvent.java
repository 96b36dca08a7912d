package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Map;

/**
 * An AppsFlyer in-app event made by the SDK: its values as AppsFlyer takes them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class AppsFlyerEvent {

    /**
     * The event's values, keyed by AppsFlyer's parameter names (af_revenue, af_currency, ...).
     */
    @NonNull
    public abstract Map<String, Object> toMap();
}
