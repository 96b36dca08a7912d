package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

/**
 * The outcome of a COPPA flow that ended without an error: why the flow was not shown, or how the
 * user finished it.
 */
public interface MRGSCOPPAShowResult {

    /**
     * The reason travels between threads as its ordinal, so new constants go at the end.
     */
    enum Reason {
        UNKNOWN("Unknown"),
        OUTSIDE_SCOPE_COPPA("The user is outside the scope of COPPA"),
        NO_AGREEMENT_UPDATES("A parent's email was accepted before and the agreement has no updates"),
        USER_OVERAGED("The user is old enough"),
        AGREEMENT_ACCEPTED("The agreement was accepted before"),
        EMAIL_CONFIRMED("A parent confirmed the email");

        @NonNull
        public final String description;

        Reason(@NonNull String description) {
            this.description = description;
        }
    }

    @NonNull
    Reason getReason();
}
