/*
 * Immutable set of share parameters (title, mail subject, text, file paths, mail recipients),
 * created through BuilderImpl and carried between Android components as a Parcelable. build
 * replaces null lists with empty ones, and the constructor copies them, so later changes to the
 * caller's lists do not reach the object. The parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, and CREATOR is the field Android uses to rebuild an instance.
 */
package games.my.mrgs.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSShareOptions;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareOptionsImpl extends MRGSShareOptions {

    /**
     * Android finds this static CREATOR field by name when it rebuilds instances from a Parcel.
     */
    public static final Parcelable.Creator<ShareOptionsImpl> CREATOR = new Parcelable.Creator<ShareOptionsImpl>() {
        @Override
        public ShareOptionsImpl createFromParcel(Parcel in) {
            return new ShareOptionsImpl(in);
        }

        @Override
        public ShareOptionsImpl[] newArray(int size) {
            return new ShareOptionsImpl[size];
        }
    };

    @Nullable
    private final String title;

    /**
     * mail subject
     */
    @Nullable
    private final String subject;

    @Nullable
    private final String text;

    /**
     * file path
     */
    @NonNull
    private final List<String> files;

    /**
     * list of mail recipient
     */
    @NonNull
    private final List<String> emailRecipients;

    // everything must be immutable
    @VisibleForTesting
    public ShareOptionsImpl(@NonNull final BuilderImpl builder) {
        title = builder.title;
        subject = builder.subject;
        text = builder.text;
        // The lists are copied. A builder whose lists were never set must go through build first,
        // because new ArrayList of null throws NullPointerException.
        files = new ArrayList<>(builder.files);
        emailRecipients = new ArrayList<>(builder.emailRecipients);
    }

    private ShareOptionsImpl(@NonNull Parcel in) {
        // Reads the three strings, then files, then recipients, in the same order as
        // writeToParcel. Changing one order without the other mixes up the fields.
        title = in.readString();
        subject = in.readString();
        text = in.readString();
        files = in.createStringArrayList();
        emailRecipients = in.createStringArrayList();
    }

    @NonNull
    @Override
    public List<String> getEmailRecipients() {
        // defensive copy
        return new ArrayList<>(emailRecipients);
    }

    @NonNull
    @Override
    public List<String> getFiles() {
        // defensive copy
        return new ArrayList<>(files);
    }

    @Nullable
    @Override
    public String getSubject() {
        return subject;
    }

    @Nullable
    @Override
    public String getText() {
        return text;
    }

    @Nullable
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        // Reports no special contents, since only strings and string lists are written.
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSShareOptions{" +
                "title='" + title + '\'' +
                ", subject='" + subject + '\'' +
                ", text='" + text + '\'' +
                ", files=" + files +
                ", emailRecipients=" + emailRecipients +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the parcel constructor's read order.
        parcel.writeString(title);
        parcel.writeString(subject);
        parcel.writeString(text);
        parcel.writeStringList(files);
        parcel.writeStringList(emailRecipients);
    }

    public static final class BuilderImpl implements Builder {

        private String title;
        private String subject;
        private String text;
        private List<String> files;
        private List<String> emailRecipients;

        @NonNull
        @Override
        public Builder setEmailRecipients(List<String> emailRecipients) {
            // The list is held by reference until build, so edits to it before build show up in
            // the built object.
            this.emailRecipients = emailRecipients;
            return this;
        }

        @NonNull
        @Override
        public Builder setFiles(@Nullable List<String> files) {
            this.files = files;
            return this;
        }

        @NonNull
        @Override
        public Builder setSubject(@Nullable String subject) {
            this.subject = subject;
            return this;
        }

        @NonNull
        @Override
        public Builder setText(@Nullable String text) {
            this.text = text;
            return this;
        }

        @NonNull
        @Override
        public Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        @NonNull
        @Override
        public MRGSShareOptions build() {
            // Unset lists become empty, so the constructor never copies null.
            if (files == null) {
                files = new ArrayList<>();
            }
            if (emailRecipients == null) {
                emailRecipients = new ArrayList<>();
            }
            return new ShareOptionsImpl(this);
        }
    }
}
