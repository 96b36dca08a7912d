package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MapUtils {

    /**
     * @return value associated with {@code key} or {@code defaultValue} if value are absent.
     */
    public static <T> T get(@NonNull final MRGSMap map, @NonNull final String key, final T defaultValue) {
        // Returns defaultValue when the key is absent, maps to null or the lookup throws.
        T result = defaultValue;
        try {
            final Object stored = map.valueForKey(key);
            if (stored != null) {
                // The cast is unchecked, so a value of the wrong type only fails where the caller
                // uses it as T.
                @SuppressWarnings("unchecked")
                final T value = (T) stored;
                result = value;
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Returns previous value of {@code key} or null value if {@code newValue} is null.
     */
    public static <T> T putOpt(@NonNull final Map<String, T> map, @NonNull final String key, @Nullable final T newValue) {
        // A null newValue leaves any existing entry untouched, and the null return does not tell
        // this apart from a key that had no previous value.
        if (newValue != null) {
            return map.put(key, newValue);
        }
        return null;
    }

    private MapUtils() {
    }
}
