package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth access token read from the token endpoint's JSON answer,
 * {"access_token": "...", "token_type": "Bearer", "expires_in": 3600}. createdAt is taken when the
 * answer is read, in seconds of SystemClock.elapsedRealtime computed exactly as AuthCenterImpl
 * computes the current time, so the two can be compared.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AuthToken {

    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_EXPIRES_IN = "expires_in";

    @NonNull
    public final String accessToken;
    /**
     * Lifetime in seconds from createdAt.
     */
    public final int expiresIn;
    public final int createdAt;

    /**
     * Throws JSONException when the body is not such an answer (e.g. an error answer), or has an
     * empty token.
     */
    public AuthToken(@Nullable String responseBody) throws JSONException {
        if (responseBody == null) {
            throw new JSONException("Empty token response");
        }
        final JSONObject json = new JSONObject(responseBody);
        final String token = json.getString(J_ACCESS_TOKEN);
        if (token.isEmpty()) {
            throw new JSONException("Empty access token");
        }
        this.accessToken = token;
        this.expiresIn = json.getInt(J_EXPIRES_IN);
        this.createdAt = (int) (SystemClock.elapsedRealtime() / 1000);
    }

    @NonNull
    @Override
    public String toString() {
        return "AuthToken{expiresIn=" + expiresIn + ", createdAt=" + createdAt + "}";
    }
}
