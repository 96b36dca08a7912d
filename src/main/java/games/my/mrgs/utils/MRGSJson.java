package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON text and MRGSMap. Objects become MRGSMap and arrays MRGSList; numbers keep
 * the type org.json gives them (Integer for whole numbers that fit an int, Long for larger ones,
 * Double otherwise), and JSON null becomes null.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * Null when the text is empty or is not a JSON object.
     */
    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.d("MRGSJson couldn't parse: " + e.getMessage());
            return null;
        }
    }

    /**
     * Nested maps, collections and arrays become JSON objects and arrays; other values keep their
     * JSON form (numbers, booleans, strings), and anything else is written as its text.
     */
    @NonNull
    public static String stringWithMap(@NonNull MRGSMap map) {
        return toJsonObject(map).toString();
    }

    @NonNull
    public static HashMap<String, Object> toHashMap(@NonNull JSONObject json) {
        return toMap(json);
    }

    @NonNull
    private static MRGSMap toMap(@NonNull JSONObject json) {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    @Nullable
    private static Object fromJson(@Nullable Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    @NonNull
    private static JSONObject toJsonObject(@NonNull Map<?, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            } catch (JSONException e) {
                // Only a non-finite number is refused; it is left out.
                MRGSLog.d("MRGSJson skipped " + entry.getKey() + ": " + e.getMessage());
            }
        }
        return json;
    }

    @NonNull
    private static Object toJson(@Nullable Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        return String.valueOf(value);
    }
}
