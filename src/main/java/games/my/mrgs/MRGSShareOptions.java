package games.my.mrgs;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.ShareOptionsImpl;

import java.util.List;

/**
 * What MRGSApplication.share offers: text, mail subject and recipients, files (paths served by the
 * app's FileProvider) and the chooser title. Built with newBuilder.
 */
public abstract class MRGSShareOptions implements Parcelable {

    @NonNull
    public static Builder newBuilder() {
        return new ShareOptionsImpl.BuilderImpl();
    }

    @NonNull
    public abstract List<String> getEmailRecipients();

    @NonNull
    public abstract List<String> getFiles();

    @Nullable
    public abstract String getSubject();

    @Nullable
    public abstract String getText();

    /**
     * Title of the share chooser.
     */
    @Nullable
    public abstract String getTitle();

    public interface Builder {
        @NonNull
        Builder setEmailRecipients(@Nullable List<String> emailRecipients);

        @NonNull
        Builder setFiles(@Nullable List<String> files);

        @NonNull
        Builder setSubject(@Nullable String subject);

        @NonNull
        Builder setText(@Nullable String text);

        @NonNull
        Builder setTitle(@Nullable String title);

        @NonNull
        MRGSShareOptions build();
    }
}
