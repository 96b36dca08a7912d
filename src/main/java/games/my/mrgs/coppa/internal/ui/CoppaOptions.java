/*
 * Carries the dialog's configuration across the fragment arguments bundle as a Parcelable: an app
 * id, four HTML page paths, a restrict flag and two localization objects. Instances are built only
 * through Builder, which fills default page paths for missing names and refuses to build without
 * both localizations. The Parcel constructor rebuilds the object by reading fields in the exact
 * order writeToParcel wrote them.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaOptions implements Parcelable {

    /**
     * Used by build() when the matching file name is null or empty.
     */
    public final static String DEFAULT_BIRTHDAY_FILE = "coppa/mrgscoppa_birthday.html";
    public final static String DEFAULT_CHECK_FILE = "coppa/mrgscoppa_check.html";
    public final static String DEFAULT_EMAIL_FILE = "coppa/mrgscoppa_email.html";
    public final static String DEFAULT_RESTRICT_FILE = "coppa/mrgscoppa_restrict.html";

    /**
     * Android looks up this static field by name to unparcel the class, and it delegates to the
     * Parcel constructor.
     */
    public static final Creator<CoppaOptions> CREATOR = new CoppaOptionsCreator();

    @NonNull
    private final String appId;
    @NonNull
    private final String birthdayFile;
    @NonNull
    private final String checkFile;
    @NonNull
    private final String emailFile;
    @NonNull
    private final String restrictFile;
    @NonNull
    private final Localization htmlLocalization;
    @NonNull
    private final UiLocalization uiLocalization;
    private final boolean isRestrictEnabled;

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field. Adding a field means adding it at the same position in both places.
        dest.writeString(this.appId);
        dest.writeString(this.birthdayFile);
        dest.writeString(this.checkFile);
        dest.writeString(this.emailFile);
        dest.writeString(this.restrictFile);
        // The boolean travels as an int, 1 for true and 0 for false. Reading compares with 1.
        dest.writeInt(this.isRestrictEnabled ? 1 : 0);
        dest.writeParcelable(this.htmlLocalization, flags);
        dest.writeParcelable(this.uiLocalization, flags);
    }

    private CoppaOptions(@NonNull Builder builder) {
        this.appId = builder.appId;
        this.birthdayFile = builder.birthdayFile;
        this.checkFile = builder.checkFile;
        this.emailFile = builder.emailFile;
        this.restrictFile = builder.restrictFile;
        this.isRestrictEnabled = builder.isRestrictEnabled;

        this.htmlLocalization = builder.htmlLocalization;
        this.uiLocalization = builder.uiLocalization;
    }

    public CoppaOptions(Parcel in) {
        this.appId = in.readString();
        this.birthdayFile = in.readString();
        this.checkFile = in.readString();
        this.emailFile = in.readString();
        this.restrictFile = in.readString();
        this.isRestrictEnabled = in.readInt() == 1;

        // The nested parcelables need their own class loaders so they can be recreated from the
        // bundle.
        this.htmlLocalization = in.readParcelable(Localization.class.getClassLoader());
        this.uiLocalization = in.readParcelable(UiLocalization.class.getClassLoader());
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    public boolean isRestrictEnabled() {
        return isRestrictEnabled;
    }

    @NonNull
    public String getBirthdayFile() {
        return birthdayFile;
    }

    @NonNull
    public String getCheckFile() {
        return checkFile;
    }

    @NonNull
    public String getEmailFile() {
        return emailFile;
    }

    @NonNull
    public String getRestrictFile() {
        return restrictFile;
    }

    @NonNull
    public Localization getHtmlLocalization() {
        return htmlLocalization;
    }

    @NonNull
    public UiLocalization getUiLocalization() {
        return uiLocalization;
    }

    /**
     * Setters return the builder for chaining. build() writes defaults back into the builder's own
     * fields before copying them.
     */
    public static class Builder {

        private String appId;
        private String birthdayFile;
        private String checkFile;
        private String emailFile;
        private String restrictFile;

        private Localization htmlLocalization;
        private UiLocalization uiLocalization;

        private boolean isRestrictEnabled;

        @NonNull
        public Builder setAppId(@Nullable String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public Builder setRestrictEnabled(boolean restrictEnabled) {
            isRestrictEnabled = restrictEnabled;
            return this;
        }

        @NonNull
        public Builder setBirthdayFile(@Nullable String file) {
            birthdayFile = file;
            return this;
        }

        @NonNull
        public Builder setCheckFile(@Nullable String file) {
            checkFile = file;
            return this;
        }

        @NonNull
        public Builder setEmailFile(@Nullable String file) {
            emailFile = file;
            return this;
        }

        @NonNull
        public Builder setRestrictFile(@Nullable String file) {
            restrictFile = file;
            return this;
        }

        @NonNull
        public Builder setHtmlLocalization(@NonNull Localization htmlStringLocalization) {
            this.htmlLocalization = htmlStringLocalization;
            return this;
        }

        @NonNull
        public Builder setUiLocalization(@NonNull UiLocalization uiLocalization) {
            this.uiLocalization = uiLocalization;
            return this;
        }

        @NonNull // Build content
        public CoppaOptions build() {
            // For example, setBirthdayFile("") or leaving the field unset ends up as
            // DEFAULT_BIRTHDAY_FILE. The same rule applies to the three checks below.
            if (MRGSStringUtils.isEmpty(birthdayFile)) {
                birthdayFile = DEFAULT_BIRTHDAY_FILE;
            }

            if (MRGSStringUtils.isEmpty(checkFile)) {
                checkFile = DEFAULT_CHECK_FILE;
            }

            if (MRGSStringUtils.isEmpty(emailFile)) {
                emailFile = DEFAULT_EMAIL_FILE;
            }

            if (MRGSStringUtils.isEmpty(restrictFile)) {
                restrictFile = DEFAULT_RESTRICT_FILE;
            }

            // Missing localizations are a programming error, reported with IllegalStateException
            // rather than defaulted.
            if (htmlLocalization == null) {
                throw new IllegalStateException("HtmlLocalization cannot be null.");
            }

            if (uiLocalization == null) {
                throw new IllegalStateException("UiLocalization cannot be null.");
            }

            return new CoppaOptions(this);
        }
    }

}
