package games.my.mrgs.ccpa.internal.privacy;

/**
 * One external SDK that gets the user's CCPA choice.
 */
public interface PrivacyLibrary {

    /**
     * True when the SDK is part of the application.
     */
    boolean isLibraryExists();

    /**
     * The user allows the sale of personal data.
     */
    void allowShareData();

    /**
     * The user opted out of the sale of personal data.
     */
    void preventShareData();
}
