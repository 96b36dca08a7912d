package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSSharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers of the SDK: time, hashes and ids, the "user defaults" key-value store, the
 * encoding of stored data and form encoding of request parameters.
 */
public final class MRGS {

    /**
     * SharedPreferences file of the user defaults.
     */
    private static final String USER_DEFAULTS_NAME = "MRGSUserDefaults";

    private MRGS() {
    }

    /**
     * Current Unix time in seconds.
     */
    public static int timeUnix() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Number of the current day in the device's time zone, counted from 1 January 1970. It changes
     * at local midnight.
     */
    public static int day() {
        long now = System.currentTimeMillis();
        return (int) TimeUnit.MILLISECONDS.toDays(now + TimeZone.getDefault().getOffset(now));
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
     */
    @NonNull
    public static String md5(@NonNull String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                builder.append(Character.forDigit((b >> 4) & 0xF, 16));
                builder.append(Character.forDigit(b & 0xF, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new random id of 32 hex characters on every call.
     */
    @NonNull
    public static String generateUniqueId() {
        return md5(UUID.randomUUID().toString());
    }

    /**
     * A new random UUID string on every call, e.g. for session ids.
     */
    @NonNull
    public static String generateUniqueIdNew() {
        return UUID.randomUUID().toString();
    }

    // User defaults: values kept per install in private SharedPreferences. Before the SDK has an
    // application context, reads give the default and writes are dropped with an error in the log.
    // A stored value of another type also reads as the default.

    public static boolean getUserDefaults(@NonNull String key, boolean defaultValue) {
        SharedPreferences preferences = userDefaults();
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static int getUserDefaults(@NonNull String key, int defaultValue) {
        SharedPreferences preferences = userDefaults();
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    // The result has no nullability annotation: it is null only when the default is, and Kotlin
    // callers that pass a non-null default keep a non-null type.
    public static String getUserDefaults(@NonNull String key, @Nullable String defaultValue) {
        SharedPreferences preferences = userDefaults();
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void setUserDefaults(@NonNull String key, boolean value) {
        SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public static void setUserDefaults(@NonNull String key, int value) {
        SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * A null value removes the key.
     */
    public static void setUserDefaults(@NonNull String key, @Nullable String value) {
        SharedPreferences preferences = userDefaults();
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    @Nullable
    private static SharedPreferences userDefaults() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.error("MRGS user defaults are not available: MRGService has no application context");
            return null;
        }
        return MRGSSharedPreferences.newInstance(USER_DEFAULTS_NAME);
    }

    /**
     * Scrambles stored data with the key; decode with the same key gives the data back. An empty
     * key leaves the data as it is.
     */
    @NonNull
    public static byte[] encode(@NonNull byte[] data, @NonNull byte[] key) {
        return xor(data, key);
    }

    /**
     * Reverse of encode with the same key. Null data gives null.
     */
    @Nullable
    public static byte[] decode(@Nullable byte[] data, @NonNull byte[] key) {
        return xor(data, key);
    }

    @Nullable
    private static byte[] xor(@Nullable byte[] data, @NonNull byte[] key) {
        if (data == null) {
            return null;
        }
        byte[] result = data.clone();
        if (key.length == 0) {
            return result;
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (result[i] ^ key[i % key.length]);
        }
        return result;
    }

    /**
     * Form-encodes the parameters as "key=value" pairs joined by "&", with keys in sorted order and
     * both sides URL-encoded. Nested maps and lists use brackets: {"a": {"b": 1}} gives
     * "a%5Bb%5D=1" (a[b]=1), and a list gives a[0], a[1]. The prefix, when not null, wraps every
     * top-level key the same way, e.g. prefix "p" gives p[key]. A null value is sent empty.
     */
    @NonNull
    public static String formatForHTTP(@NonNull MRGSMap params, @Nullable String prefix) {
        StringBuilder builder = new StringBuilder();
        appendForHTTP(builder, params, prefix);
        return builder.toString();
    }

    private static void appendForHTTP(@NonNull StringBuilder builder, @NonNull Map<?, ?> params, @Nullable String prefix) {
        for (Map.Entry<String, Object> entry : sorted(params).entrySet()) {
            String name = prefix == null ? entry.getKey() : prefix + "[" + entry.getKey() + "]";
            appendValue(builder, name, entry.getValue());
        }
    }

    private static void appendValue(@NonNull StringBuilder builder, @NonNull String name, @Nullable Object value) {
        if (value instanceof Map) {
            appendForHTTP(builder, (Map<?, ?>) value, name);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                appendValue(builder, name + "[" + i + "]", list.get(i));
            }
        } else {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(urlEncode(name)).append('=').append(urlEncode(value == null ? "" : String.valueOf(value)));
        }
    }

    @NonNull
    private static TreeMap<String, Object> sorted(@NonNull Map<?, ?> params) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return sorted;
    }

    @NonNull
    private static String urlEncode(@NonNull String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
