package games.my.mrgs.internal.identifier;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * An id as a store's client gave it, with its limit-ad-tracking flag. While the user limits ad
 * tracking there is no id (null), whatever the client gave (a device gives zeros, or its id).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class IdInfo implements IdClient.Info {

    @Nullable
    private final String id;
    private final boolean limitAdTracking;

    public IdInfo(@Nullable String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    @Nullable
    @Override
    public String getId() {
        return limitAdTracking ? null : id;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
