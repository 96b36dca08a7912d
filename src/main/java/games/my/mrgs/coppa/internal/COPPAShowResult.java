/*
 * Holds the reason a COPPA dialog ended behind the public MRGSCOPPAShowResult interface; the
 * reason is fixed at construction, and toString adds the reason's description for logs.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.MRGSCOPPAShowResult;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class COPPAShowResult implements MRGSCOPPAShowResult {

    @NonNull
    private final Reason reason;

    public COPPAShowResult(@NonNull Reason reason) {
        this.reason = reason;
    }

    @NonNull
    @Override
    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "COPPAShowResult{reason=" + reason + ", description=" + reason.description + "}";
    }
}
