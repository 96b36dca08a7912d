package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a parent's email: the token under which it keeps the email until a parent
 * confirms it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSSendEmailResult {

    @NonNull
    private final String email;
    @NonNull
    private final String token;

    public MRGSSendEmailResult(@NonNull String email, @NonNull String token) {
        this.email = email;
        this.token = token;
    }

    /**
     * Reads {"email": ..., "token": ...}; an answer without a token throws.
     */
    @NonNull
    public static MRGSSendEmailResult fromJson(@NonNull JSONObject json) throws JSONException {
        final String token = json.getString("token");
        if (token.isEmpty()) {
            throw new JSONException("token is empty");
        }
        return new MRGSSendEmailResult(json.optString("email"), token);
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "MRGSSendEmailResult{email=" + email + "}";
    }
}
