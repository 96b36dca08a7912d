package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The user accepted the agreement: action "mrgsgdpr".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AcceptedAgreementEvent {

    public static final String ACTION = "mrgsgdpr";

    private AcceptedAgreementEvent() {
    }

    @NonNull
    public static Event.Builder builder() {
        return new Event.Builder(new Event(ACTION));
    }

    /**
     * Adds to an accept event built before (e.g. one loaded from storage).
     */
    @NonNull
    public static Event.Builder builder(@NonNull Event event) {
        return new Event.Builder(event);
    }
}
