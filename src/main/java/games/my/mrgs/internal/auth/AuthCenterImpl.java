/*
 * Obtains a client-credentials token by posting the app id and secret as a form to the host's
 * OAuth URL, then keeps the parsed token in one field that the getter, both expiry checks and
 * reset read or clear. Expiry is judged by comparing the token's createdAt plus expiresIn with the
 * device's elapsed realtime in seconds. That comparison only holds if createdAt is measured on the
 * same clock. authorize must succeed before getAccessToken returns anything but null.
 */
package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;


/** INTERNAL CLASS. For internal use only. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AuthCenterImpl implements AuthCenter {

    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE = "grant_type";

    private static final String GRANT_TYPE_DEFAULT = "client_credentials";
    /**
     * Threshold in seconds (5 * 60 = 300) at or under which isSoonExpired reports true.
     */
    private static final int LESS_THAN_5_MINUTES = 5 * 60;

    private @NonNull final String appId;
    private @NonNull final String appSecret;
    private @NonNull final MRGSHost host;
    private final @NonNull RestClient client = new RestClient.Builder()
        .build();

    /**
     * Last token built by authorize; null before the first success and after reset.
     */
    private @Nullable AuthToken authToken = null;

    public AuthCenterImpl(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public AuthToken authorize() throws IOException {
        final MRGSMap params = new MRGSMap();

        params.put(PARAM_CLIENT_ID, appId);
        params.put(PARAM_CLIENT_SECRET, appSecret);
        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_DEFAULT);

        final String serializedParams = MRGS.formatForHTTP(params, null);
        final HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, serializedParams);

        final HttpRequest request = new HttpRequest.Builder()
            .url(host.getOauth())
            .post(body)
            .build();

        final HttpResponse response = client.newCall(request).execute();
        try {
            // If the AuthToken constructor throws, the assignment never happens and the previous
            // token stays in place; the failure is rethrown as an IOException that keeps the
            // cause.
            authToken = new AuthToken(response.body());
            return authToken;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

// -[AuthCenter]----------------------------------------------------------------------

    @Override
    @Nullable
    public String getAccessToken() {
        return (authToken != null) ? authToken.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        if (authToken == null) {
            return false;

        } else {
            // Milliseconds since boot are divided down to whole seconds before the int cast, so
            // overflow needs decades of uptime.
            final int elapsedInSeconds = (int) (SystemClock.elapsedRealtime() / 1000);
            // Valid while the remaining lifetime is zero or more; e.g. createdAt 1000, expiresIn
            // 3600 and now 4600 give 0, which still counts as authorized.
            return authToken.createdAt + authToken.expiresIn - elapsedInSeconds >= 0;
        }
    }

    @Override
    public boolean isSoonExpired() {
        if (authToken != null) {
            final int elapsedInSeconds = (int) (SystemClock.elapsedRealtime() / 1000);
            // Remaining seconds at or under 300 count as soon expired; e.g. createdAt 1000,
            // expiresIn 3600 and now 4300 leave 300, so this returns true.
            return authToken.createdAt + authToken.expiresIn - elapsedInSeconds <= LESS_THAN_5_MINUTES;
        }

        // With no token at all, the token is treated as already expiring.
        return true;
    }

    @Override
    public void reset() {
        // After this, isAuthorized is false and getAccessToken is null until authorize succeeds
        // again.
        authToken = null;
    }
}
