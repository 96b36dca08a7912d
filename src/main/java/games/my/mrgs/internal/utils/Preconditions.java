package games.my.mrgs.internal.utils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Argument checks of the public API.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Returns the reference; throws NullPointerException with the message when it is null.
     */
    public static <T> T checkNotNull(@Nullable T reference, @Nullable String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * Returns the value; throws IllegalArgumentException with the message when it is null or empty.
     */
    public static String checkStringNotEmpty(@Nullable String value, @Nullable String message) {
        if (MRGSStringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
