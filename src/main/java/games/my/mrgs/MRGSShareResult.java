package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Outcome of MRGSApplication.share.
 */
public interface MRGSShareResult {

    @NonNull
    Status getStatus();

    /**
     * Component the user shared to, when the system reported it.
     */
    @Nullable
    String getChosenTarget();

    enum Status {
        SHARED,
        NOT_SHARED,
        /**
         * The system gave no way to tell.
         */
        UNKNOWN
    }
}
