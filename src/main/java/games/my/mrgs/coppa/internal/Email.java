/*
 * Immutable record of a pending email and the token received for it, stamped with a time. It
 * converts to and from the JSON object that CoppaStorage persists.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Email {

    private static final String J_EMAIL = "email";
    private static final String J_TIMESTAMP = "timestamp";
    private static final String J_TOKEN = "token";

    private final String email;
    private final String token;
    private final long timestamp;

    public Email(@NonNull String email, @NonNull String token) {
        this.email = email;
        this.token = token;
        // Stores milliseconds since the epoch at construction. create always stamps the current
        // time, while the JSON constructor restores the saved one.
        this.timestamp = System.currentTimeMillis();
    }

    @NonNull
    public static Email create(@NonNull String email, @NonNull String token) {
        return new Email(email, token);
    }

    @NonNull
    public static Email from(@NonNull JSONObject json) throws JSONException {
        return new Email(json);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // These keys match the ones the JSON constructor reads, so a written object reads back to
        // the same three values.
        json.put("email", email);
        json.put("token", token);
        json.put("timestamp", timestamp);
        return json;
    }

    public Email(@NonNull JSONObject json) throws JSONException {
        // getString and getLong throw JSONException when a key is missing; readEmails catches the
        // failure and skips that entry.
        this.email = json.getString("email");
        this.token = json.getString("token");
        this.timestamp = json.getLong("timestamp");
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
