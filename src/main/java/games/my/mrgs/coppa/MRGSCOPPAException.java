/*
 * Static factories that build MRGSError values for the COPPA flow, each pairing one of the numeric
 * codes declared here with a fixed or caller-supplied message; the class holds no state.
 */
package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public final class MRGSCOPPAException {

    /**
     * Codes 0 through 5 each belong to exactly one factory below, so a caller can tell failures
     * apart by the code alone.
     */
    public static final int ERROR_CODE_FILE_NOT_FOUND = 2;
    public static final int ERROR_CODE_NETWORK = 4;
    public static final int ERROR_CODE_UNKNOWN = 0;

    public static final int ERROR_CODE_USER_CLOSED = 5;

    public static final int ERROR_CODE_ACTIVITY_NOT_FOUND = 1;

    public static final int ERROR_CODE_APP_ID_NOT_SET = 3;

    @NonNull
    public static MRGSError activityNotFound() {
        return new MRGSError(ERROR_CODE_ACTIVITY_NOT_FOUND, "Activity is null");
    }

    @NonNull
    public static MRGSError appIdNotSet() {
        return new MRGSError(ERROR_CODE_APP_ID_NOT_SET, "AppId or AppSecret is not set");
    }

    @NonNull
    public static MRGSError fileNotFound(String fileName) {
        // The name is joined with plain string concatenation, so a null fileName appears as the
        // text null in the message.
        return new MRGSError(ERROR_CODE_FILE_NOT_FOUND, "Failed to find specified file - " + fileName);
    }

    @NonNull
    public static MRGSError networkError(@NonNull String message) {
        // The message passes through unchanged; only the code marks the failure as a network one.
        return new MRGSError(ERROR_CODE_NETWORK, message);
    }

    @NonNull
    public static MRGSError unknownError() {
        return new MRGSError(ERROR_CODE_UNKNOWN , "Unknown error");
    }

    @NonNull
    public static MRGSError userClosed() {
        return new MRGSError(ERROR_CODE_USER_CLOSED, "User closed the COPPA dialog");
    }

    /**
     * Private, so the class can only be used through its static factories.
     */
    private MRGSCOPPAException() {
    }
}
