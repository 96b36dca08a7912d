package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * A module's part of the integration check report. MRGSIntegrationCheck.getDiagnosticInfo creates
 * one instance per class through its no-argument constructor.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class DiagnosticInfo {

    protected DiagnosticInfo() {
    }

    /**
     * Lines for the results section; empty when there is nothing to show.
     */
    @NonNull
    public abstract String getIntegrationResult();

    /**
     * Recommendations, each line ending with "\n"; empty when nothing is wrong. Any text here
     * makes the check FAILED.
     */
    @NonNull
    public abstract String getRecommendations();

    /**
     * Whether getSettingsInfo has the module's settings for the report.
     */
    public boolean hasSettings() {
        return false;
    }

    @NonNull
    public String getSettingsInfo() {
        return "";
    }
}
