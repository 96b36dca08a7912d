package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Where the SDK's requests go. URLs are built when a request is made, so a host set later, or a
 * host swapped by HostProvider, applies to every request built after it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGSHost {

    /**
     * The host the SDK talks to, as "name" or "name:port", without scheme.
     */
    @NonNull
    String getHost();

    /**
     * True while no host was set with MRGService.setHost.
     */
    boolean isUsingDefaultHost();

    /**
     * Scheme and host that requests go to, ending with "/": the host set with setHost as it was
     * given (e.g. "http://127.0.0.1:8080/"), or the API form of the current default host
     * (e.g. "https://main-host.example-api/").
     */
    @NonNull
    String getBaseUrl();

    /**
     * The OAuth token endpoint: getBaseUrl() + "oauth/token/".
     */
    @NonNull
    String getOauth();

    /**
     * An endpoint of the application's HTTP API: getBaseUrl() + "api/" + appId + "/" + path, e.g.
     * makeEndpoint("123", "config/") gives ".../api/123/config/". A leading "/" of path is dropped.
     */
    @NonNull
    String makeEndpoint(@NonNull String appId, @NonNull String path);

    /**
     * The compliance info of a project: makeEndpoint(projectId, "compliance/").
     */
    @NonNull
    String complianceInfo(@NonNull String projectId);
}
