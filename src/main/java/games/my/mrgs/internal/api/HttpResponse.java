package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * A response read whole: status code, status message and body text.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpResponse {

    private final int code;
    @NonNull
    private final String message;
    @Nullable
    private final String body;

    HttpResponse(int code, @Nullable String message, @Nullable String body) {
        this.code = code;
        this.message = message != null ? message : "";
        this.body = body;
    }

    public int code() {
        return code;
    }

    /**
     * The HTTP status message, e.g. "OK"; empty when the server sent none.
     */
    @NonNull
    public String message() {
        return message;
    }

    /**
     * The body as text, or null when the response had none.
     */
    @Nullable
    public String body() {
        return body;
    }

    /**
     * True for codes 200 to 299.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpResponse{" + code + " " + message + "}";
    }
}
