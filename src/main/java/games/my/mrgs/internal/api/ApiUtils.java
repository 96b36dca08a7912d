package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * A default host's API form is the whole host name followed by "-api", e.g. "main-host.example"
 * and "main-host.example-api". HostProvider.onHandle relies on the same form when it strips a
 * trailing "-api" to find the failed host.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ApiUtils {

    private static final String API_SUFFIX = "-api";

    private ApiUtils() {
    }

    /**
     * An API host is returned as it is.
     */
    @NonNull
    public static String toApiHost(@NonNull String host) {
        return isApiHost(host) ? host : host + API_SUFFIX;
    }

    public static boolean isApiHost(@Nullable String host) {
        return host != null && host.endsWith(API_SUFFIX);
    }
}
