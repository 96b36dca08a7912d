package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

/**
 * String-keyed map that carries requests, responses and stored records through the SDK. It is
 * Serializable, so queued requests can be written with ObjectOutputStream.
 */
public class MRGSMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public MRGSMap() {
        super();
    }

    public MRGSMap(@NonNull String key, @Nullable Object value) {
        super();
        put(key, value);
    }

    /**
     * The stored value, or defaultValue when the key is absent or maps to null.
     */
    @Nullable
    public Object get(@NonNull String key, @Nullable Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    @Nullable
    public Object valueForKey(@NonNull String key) {
        return get(key);
    }

    @Nullable
    public Object objectForKey(@NonNull String key) {
        return get(key);
    }

    /**
     * Same as put, but returns this map so calls can be chained.
     */
    @NonNull
    public MRGSMap addObject(@NonNull String key, @Nullable Object value) {
        put(key, value);
        return this;
    }

    /**
     * Follows the keys through nested maps, e.g. getFromPath("SENDING_PARAMS", "SEND_NOW") reads
     * this["SENDING_PARAMS"]["SEND_NOW"]. Null when a key is missing or a level is not a map.
     */
    @Nullable
    public Object getFromPath(@NonNull String... path) {
        Object current = this;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    @NonNull
    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
