package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The content type of a request body, sent as its Content-Type header.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MediaType {

    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");
    public static final MediaType APPLICATION_FORM = new MediaType("application/x-www-form-urlencoded");

    @NonNull
    private final String value;

    MediaType(@NonNull String value) {
        this.value = value;
    }

    /**
     * The known type with this value, or a new one (e.g. for a stored request).
     */
    @NonNull
    static MediaType of(@NonNull String value) {
        if (APPLICATION_JSON.value.equals(value)) {
            return APPLICATION_JSON;
        }
        if (APPLICATION_FORM.value.equals(value)) {
            return APPLICATION_FORM;
        }
        return new MediaType(value);
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
