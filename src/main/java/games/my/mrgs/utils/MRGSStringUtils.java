package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.HostProvider;

/**
 * String checks shared by the SDK.
 */
public final class MRGSStringUtils {

    /**
     * Characters of a credential kept in clear by cutCredentials; the rest is masked.
     */
    private static final int VISIBLE_CREDENTIAL_CHARS = 4;

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(@Nullable CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * Masks a secret for logs: only its first characters stay, e.g. "abcdef123" gives "abcd***".
     * A value no longer than that is masked whole, and null or empty is returned as it is.
     */
    @Nullable
    public static String cutCredentials(@Nullable String credentials) {
        if (isEmpty(credentials)) {
            return credentials;
        }
        if (credentials.length() <= VISIBLE_CREDENTIAL_CHARS) {
            return "***";
        }
        return credentials.substring(0, VISIBLE_CREDENTIAL_CHARS) + "***";
    }

    /**
     * Points the links to the SDK's default host (its web and API forms) in text at host, given
     * as "name[:port]": "https://main-host.example/a" becomes "https://" + host + "/a". Other
     * links stay as they are.
     */
    @NonNull
    public static String replaceDefaultUrls(@NonNull String text, @NonNull String host) {
        final String defaultHost = HostProvider.Companion.getDEFAULT_MAIN_HOST();
        // The API form first: the web form is a prefix of it.
        return text.replace("//" + ApiUtils.toApiHost(defaultHost), "//" + host)
                .replace("//" + defaultHost, "//" + host);
    }
}
