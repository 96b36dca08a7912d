package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSRequest;

/**
 * A purchase made through one store, turned into the request that reports it.
 */
public abstract class MRGSPurchaseEvent {

    /**
     * Store name, e.g. "google".
     */
    @NonNull
    protected final String billing;
    protected final boolean statOnly;
    @Nullable
    private final String userId;

    /**
     * @param userId the buyer; null stands for the current MRGSUsers user.
     */
    protected MRGSPurchaseEvent(@NonNull String billing, boolean statOnly, @Nullable String userId) {
        this.billing = billing;
        this.statOnly = statOnly;
        this.userId = userId;
    }

    /**
     * The user given to the constructor, else the current user at the time of the call.
     */
    @Nullable
    public String getUserId() {
        return userId != null ? userId : MRGSUsers.getInstance().getCurrentUserId();
    }

    @NonNull
    public abstract MRGSRequest toRequest();
}
