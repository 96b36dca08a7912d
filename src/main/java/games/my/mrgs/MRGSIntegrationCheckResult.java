package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Outcome of MRGService.checkIntegration: a status and a readable report.
 */
public interface MRGSIntegrationCheckResult {

    @NonNull
    Status getStatus();

    @NonNull
    String getCheckResult();

    enum Status {
        PASSED,
        FAILED,
        /**
         * The check runs only in debug mode.
         */
        DISABLED
    }
}
