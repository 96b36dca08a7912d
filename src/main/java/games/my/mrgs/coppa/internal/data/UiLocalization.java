/*
 * Holds seven fixed strings for the dialog's loader and alert texts, created by fromLanguage and
 * carried across a Parcel. The Parcel constructor delegates to the main one, so both paths set the
 * same seven fields. writeToParcel writes the fields in the order that constructor reads them.
 */
package games.my.mrgs.coppa.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The texts the COPPA dialog shows outside its pages: the loader and the error alerts. Only
 * English texts exist, so every language gets them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class UiLocalization implements Parcelable {

    /**
     * Parcelable's required factory; it rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<UiLocalization> CREATOR = new Creator<UiLocalization>() {
        @Override
        public UiLocalization createFromParcel(Parcel in) {
            return new UiLocalization(in);
        }

        @Override
        public UiLocalization[] newArray(int size) {
            return new UiLocalization[size];
        }
    };

    /**
     * Set to "en" by fromLanguage and kept across parcelling.
     */
    @NonNull
    private final String language;
    @NonNull
    private final String sendingEmail;
    @NonNull
    private final String checkingEmail;
    @NonNull
    private final String errorTitle;
    @NonNull
    private final String invalidEmail;
    @NonNull
    private final String notConfirmedTitle;
    @NonNull
    private final String notConfirmed;

    /**
     * Private, so outside code gets instances only from fromLanguage or CREATOR.
     */
    private UiLocalization(@NonNull String language, @NonNull String sendingEmail, @NonNull String checkingEmail,
                           @NonNull String errorTitle, @NonNull String invalidEmail,
                           @NonNull String notConfirmedTitle, @NonNull String notConfirmed) {
        this.language = language;
        this.sendingEmail = sendingEmail;
        this.checkingEmail = checkingEmail;
        this.errorTitle = errorTitle;
        this.invalidEmail = invalidEmail;
        this.notConfirmedTitle = notConfirmedTitle;
        this.notConfirmed = notConfirmed;
    }

    /**
     * Java evaluates the arguments left to right, so the seven reads fill the fields in
     * writeToParcel's order.
     */
    private UiLocalization(@NonNull Parcel in) {
        // Same order as writeToParcel.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    /**
     * The argument, null included, doesn't change the result: every call returns a new instance
     * with language "en" and the same texts.
     */
    @NonNull
    public static UiLocalization fromLanguage(@Nullable String language) {
        return new UiLocalization("en",
                "Sending the email…",
                "Checking the confirmation…",
                "Error",
                "Please enter a valid email address.",
                "Not confirmed yet",
                "Your parent has not confirmed the email yet. Please ask them to open the email we sent and confirm it.");
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the reads in the Parcel constructor; a mismatch would swap texts
        // silently.
        dest.writeString(language);
        dest.writeString(sendingEmail);
        dest.writeString(checkingEmail);
        dest.writeString(errorTitle);
        dest.writeString(invalidEmail);
        dest.writeString(notConfirmedTitle);
        dest.writeString(notConfirmed);
    }

    @NonNull
    public String getSendingEmail() {
        return sendingEmail;
    }

    @NonNull
    public String getCheckingEmail() {
        return checkingEmail;
    }

    @NonNull
    public String getErrorTitle() {
        return errorTitle;
    }

    @NonNull
    public String getInvalidEmail() {
        return invalidEmail;
    }

    @NonNull
    public String getNotConfirmedTitle() {
        return notConfirmedTitle;
    }

    @NonNull
    public String getNotConfirmed() {
        return notConfirmed;
    }
}
