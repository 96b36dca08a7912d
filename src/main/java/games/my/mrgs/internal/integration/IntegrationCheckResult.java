/*
 * Immutable value that pairs an integration check status with its result text, and is handed out
 * as the MRGSIntegrationCheckResult interface through newInstance.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSIntegrationCheckResult;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {

    @NonNull
    private final Status status;

    @NonNull
    private final String checkResult;

    /**
     * Public only for tests; other code uses newInstance.
     */
    @VisibleForTesting
    public IntegrationCheckResult(@NonNull Status status, @NonNull String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    @NonNull
    public static MRGSIntegrationCheckResult newInstance(@NonNull Status status, @NonNull String checkResult) {
        return new IntegrationCheckResult(status, checkResult);
    }

    @NonNull
    @Override
    public String toString() {
        // For example, a status that prints as OK with the text done gives
        // MRGSIntegrationCheckResult{status=OK, checkResult='done'}. The text is wrapped in quotes
        // but not escaped.
        return "MRGSIntegrationCheckResult{"
                + "status=" + status
                + ", checkResult='" + checkResult + '\'' + '}';
    }

    @NonNull
    @Override
    public String getCheckResult() {
        return checkResult;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

}
