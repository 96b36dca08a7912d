package games.my.mrgs.coppa.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

/**
 * No page file is set, so the bundled pages are used, and restriction is off.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class COPPAParameters extends MRGSCOPPAParameters {

    @Nullable
    @Override
    public String getBirthdayFile() {
        return null;
    }

    @Nullable
    @Override
    public String getEmailFile() {
        return null;
    }

    @Nullable
    @Override
    public String getCheckFile() {
        return null;
    }

    @Nullable
    @Override
    public String getRestrictFile() {
        return null;
    }

    @Override
    public boolean isRestrictEnabled() {
        return false;
    }
}
