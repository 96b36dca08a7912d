package games.my.mrgs.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * AppsFlyer as the analytics module runs it (MRGSAnalytics.getAppsFlyer).
 */
public abstract class MRGSAppsFlyer {

    /**
     * The install's AppsFlyer id, or null before AppsFlyer is initialised.
     */
    @Nullable
    public abstract String getAppsFlyerId();

    /**
     * The game's user id for AppsFlyer. The SDK passes the id given to MRGSUsers.setUserId on by
     * itself.
     */
    public abstract void setCustomerUserId(@NonNull String userId);
}
