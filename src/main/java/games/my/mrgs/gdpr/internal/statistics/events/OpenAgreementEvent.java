/*
 * Static factory for the show event; the private constructor prevents any instances.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The agreement was shown to the user: action "mrgsgdpr_open".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OpenAgreementEvent {

    public static final String ACTION = "mrgsgdpr_open";

    private OpenAgreementEvent() {
    }

    @NonNull
    public static Event.Builder builder() {
        // Each call wraps a fresh Event, so two builders never share one event.
        return new Event.Builder(new Event(ACTION));
    }
}
