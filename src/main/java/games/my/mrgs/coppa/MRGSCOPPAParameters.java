package games.my.mrgs.coppa;

import androidx.annotation.Nullable;

/**
 * Settings of the COPPA flow. A page file left null or empty is replaced by the bundled asset of
 * that page.
 */
public abstract class MRGSCOPPAParameters {

    /**
     * Asset path of the birthday page.
     */
    @Nullable
    public abstract String getBirthdayFile();

    /**
     * Asset path of the page that asks for a parent's email.
     */
    @Nullable
    public abstract String getEmailFile();

    /**
     * Asset path of the page that waits for the parent's confirmation.
     */
    @Nullable
    public abstract String getCheckFile();

    /**
     * Asset path of the page shown to a child instead of the email page when restriction is on.
     */
    @Nullable
    public abstract String getRestrictFile();

    /**
     * When true, a child gets the restrict page instead of being asked for a parent's email.
     */
    public abstract boolean isRestrictEnabled();
}
