package games.my.mrgs.internal;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The default hosts come from HostProvider, which swaps them when one can't be resolved. A host
 * set with setHost stays: while it is set, HostProvider is disabled, so HostSwapInterceptor passes
 * requests to it unchanged and never swaps it away.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HostImpl implements MRGSHost {

    private static final String DEFAULT_SCHEME = "https";

    /**
     * Null while the default hosts are used.
     */
    @Nullable
    private volatile String customHost = null;
    @NonNull
    private volatile String customScheme = DEFAULT_SCHEME;

    /**
     * Takes "name[:port]" (https is used) or a URL such as "http://127.0.0.1:8080" (its scheme and
     * authority are used). Null or empty returns to the default hosts.
     */
    public void setHost(@Nullable String host) {
        String scheme = DEFAULT_SCHEME;
        String authority = null;
        if (MRGSStringUtils.isNotEmpty(host)) {
            final String value = host.trim();
            if (value.contains("://")) {
                final Uri uri = Uri.parse(value);
                scheme = uri.getScheme();
                authority = uri.getEncodedAuthority();
            } else {
                authority = value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
            }
            if (MRGSStringUtils.isEmpty(authority) || MRGSStringUtils.isEmpty(scheme)) {
                MRGSLog.error("MRGService#setHost: couldn't read a host from " + host + ", the default host stays");
                authority = null;
                scheme = DEFAULT_SCHEME;
            }
        }

        synchronized (this) {
            // HostProvider reads its saved host when it is first used, so it is not touched while
            // the default hosts stay in use.
            if (authority != null || customHost != null) {
                HostProvider.getInstance().setEnabled(authority == null);
            }
            customScheme = scheme;
            customHost = authority;
        }
        MRGSLog.d("MRGService host: " + (authority != null ? scheme + "://" + authority : "default"));
    }

    @NonNull
    @Override
    public String getHost() {
        final String host = customHost;
        return host != null ? host : HostProvider.getInstance().getCurrentHost();
    }

    @Override
    public boolean isUsingDefaultHost() {
        return customHost == null;
    }

    @NonNull
    @Override
    public String getBaseUrl() {
        synchronized (this) {
            if (customHost != null) {
                return customScheme + "://" + customHost + "/";
            }
        }
        return DEFAULT_SCHEME + "://" + HostProvider.getInstance().getCurrentApiHost() + "/";
    }

    @NonNull
    @Override
    public String getOauth() {
        return getBaseUrl() + "oauth/token/";
    }

    @NonNull
    @Override
    public String makeEndpoint(@NonNull String appId, @NonNull String path) {
        final String relative = path.startsWith("/") ? path.substring(1) : path;
        return getBaseUrl() + "api/" + Uri.encode(appId) + "/" + relative;
    }

    @NonNull
    @Override
    public String complianceInfo(@NonNull String projectId) {
        return makeEndpoint(projectId, "compliance/");
    }
}
