package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the share intent of MRGSApplication.share. Files are offered through the app's
 * FileProvider, which must be declared in the manifest with paths that cover them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * True when there is nothing to share: no text, subject, recipients or files. The title alone
     * only names the chooser.
     */
    public static boolean isShareConfigEmpty(@NonNull MRGSShareOptions options) {
        return MRGSStringUtils.isEmpty(options.getText())
                && MRGSStringUtils.isEmpty(options.getSubject())
                && options.getEmailRecipients().isEmpty()
                && options.getFiles().isEmpty();
    }

    /**
     * Authority of the first FileProvider (or subclass) that the app declares; null when it has
     * none.
     */
    @Nullable
    public static String getFileProviderAuthority(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return null;
            }
            for (ProviderInfo provider : info.providers) {
                if (isFileProvider(context, provider.name) && MRGSStringUtils.isNotEmpty(provider.authority)) {
                    // Several authorities are separated by ';', and any of them serves.
                    return provider.authority.split(";")[0];
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("ShareUtils couldn't read the app's providers", e);
        }
        return null;
    }

    /**
     * ACTION_SEND, or ACTION_SEND_MULTIPLE for more than one file, with the text, subject and
     * recipients as extras and the files as content Uris that the chosen app may read. Throws
     * IllegalArgumentException for a file that the FileProvider does not serve.
     */
    @NonNull
    public static Intent createShareIntent(@NonNull Context context, @NonNull MRGSShareOptions options) {
        List<String> files = options.getFiles();
        ArrayList<Uri> uris = new ArrayList<>(files.size());
        String authority = files.isEmpty() ? null : getFileProviderAuthority(context);
        for (String path : files) {
            if (authority == null) {
                throw new IllegalArgumentException("No FileProvider for " + path);
            }
            uris.add(FileProvider.getUriForFile(context, authority, new File(path)));
        }

        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        intent.setType(mimeType(files));
        if (MRGSStringUtils.isNotEmpty(options.getText())) {
            intent.putExtra(Intent.EXTRA_TEXT, options.getText());
        }
        if (MRGSStringUtils.isNotEmpty(options.getSubject())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, options.getSubject());
        }
        if (!options.getEmailRecipients().isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, options.getEmailRecipients().toArray(new String[0]));
        }
        if (!uris.isEmpty()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * "text/plain" without files; the files' common type when they all have the same one, else the
     * type that matches anything.
     */
    @NonNull
    private static String mimeType(@NonNull List<String> files) {
        if (files.isEmpty()) {
            return "text/plain";
        }
        String common = null;
        for (String path : files) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
            String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)) : null;
            if (type == null || (common != null && !common.equals(type))) {
                return "*/*";
            }
            common = type;
        }
        return common;
    }

    private static boolean isFileProvider(@NonNull Context context, @Nullable String className) {
        if (className == null) {
            return false;
        }
        try {
            return FileProvider.class.isAssignableFrom(Class.forName(className, false, context.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
