package games.my.mrgs.coppa.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

/**
 * Parameters held in memory for the process. All files start unset, so the bundled pages are used,
 * and restriction starts off.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class COPPAParameters extends MRGSCOPPAParameters {

    @Nullable
    private volatile String birthdayFile;
    @Nullable
    private volatile String emailFile;
    @Nullable
    private volatile String checkFile;
    @Nullable
    private volatile String restrictFile;
    private volatile boolean isRestrictEnabled;

    @Nullable
    @Override
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @Override
    public void setBirthdayFile(@Nullable String file) {
        this.birthdayFile = file;
    }

    @Nullable
    @Override
    public String getEmailFile() {
        return emailFile;
    }

    @Override
    public void setEmailFile(@Nullable String file) {
        this.emailFile = file;
    }

    @Nullable
    @Override
    public String getCheckFile() {
        return checkFile;
    }

    @Override
    public void setCheckFile(@Nullable String file) {
        this.checkFile = file;
    }

    @Nullable
    @Override
    public String getRestrictFile() {
        return restrictFile;
    }

    @Override
    public void setRestrictFile(@Nullable String file) {
        this.restrictFile = file;
    }

    @Override
    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    @Override
    public void setRestrictEnabled(boolean enabled) {
        this.isRestrictEnabled = enabled;
    }

    @Override
    public String toString() {
        return "COPPAParameters{birthdayFile=" + birthdayFile + ", emailFile=" + emailFile
                + ", checkFile=" + checkFile + ", restrictFile=" + restrictFile
                + ", isRestrictEnabled=" + isRestrictEnabled + "}";
    }
}
