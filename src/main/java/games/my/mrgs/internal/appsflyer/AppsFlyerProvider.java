package games.my.mrgs.internal.appsflyer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * A module that runs AppsFlyer. The SDK takes the AppsFlyer id for its requests from it and passes
 * the game's user id to it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface AppsFlyerProvider {

    @Nullable
    String getAppsFlyerId();

    void setCustomerUserId(@NonNull String userId);
}
