/*
 * Helpers that turn JSON strings into maps and typed values for the tracker. putJsonParams and the
 * private wrappers parse a string with JSONObject, then copy the entries into a map or forward
 * them to MRGSTracker; parse failures are logged and the input is dropped. The typed getters read
 * a map entry and return null instead of throwing when the type does not match.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class TrackerUtils {
    /**
     * Skips the put when the key or value is null, so an existing entry is never replaced by null.
     */
    public static void putIfNotNull(Map<String, Object> map, String key, @Nullable Object value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * Copies each top-level key of the parsed string into finalParams, overwriting keys already
     * there. A JSON null arrives as JSONObject.NULL, which is not Java null, so it is kept.
     */
    public static void putJsonParams(@Nullable String customParams, HashMap<String, Object> finalParams) {
        if (MRGSStringUtils.isEmpty(customParams)) {
            return;
        }
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject(customParams);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }

        if (jsonParams == null) {
            return;
        }

        Iterator<String> keys = jsonParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                putIfNotNull(finalParams, key, jsonParams.get(key));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    /**
     * Returns null for a missing key or a non-String value.
     */
    public static String getString(String key, Map<String, Object> params) {
        try {
            return (String) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * The cast needs an actual Float, so a Double value such as 1.5 gives null.
     */
    public static Float getFloat(String key, Map<String, Object> params) {
        try {
            return (Float) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * A Long value gives null, however small it is.
     */
    public static Integer getInteger(String key, Map<String, Object> params) {
        try {
            return (Integer) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * An empty params string sends the event with null params; invalid JSON is logged and nothing
     * is sent.
     */
    private static void trackEvent(@NonNull final String eventName, @Nullable final String params) {
        if (MRGSStringUtils.isEmpty(params)) {
            MRGSTracker.trackEvent(eventName, null);
            return;
        }

        try {
            JSONObject jsonParams = new JSONObject(params);
            HashMap<String, Object> eventParams = MRGSJson.toHashMap(jsonParams);
            MRGSTracker.trackEvent(eventName, eventParams);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#trackEvent failed, cause: " + e);
        }
    }

    private static void setDefaultEventParameters(@NonNull final String params) {
        try {
            JSONObject jsonParams = new JSONObject(params);
            HashMap<String, Object> eventParams = MRGSJson.toHashMap(jsonParams);
            MRGSTracker.setDefaultEventParameters(eventParams);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#setDefaultEventParameters failed, cause: " + e);
        }
    }

    /**
     * Without custom params it calls the overload that takes no map; MRGSTracker takes adRevenue
     * before currencyCode, unlike this method.
     */
    private static void trackAdRevenue(@NonNull final String monetizationNetwork, @NonNull final String mediationNetwork,
                                       @NonNull final String currencyCode, final double adRevenue,
                                       @Nullable final String customParametersJson) {
        if (MRGSStringUtils.isEmpty(customParametersJson)) {
            MRGSTracker.trackAdRevenue(monetizationNetwork, mediationNetwork, adRevenue, currencyCode);
            return;
        }

        try {
            JSONObject jsonParams = new JSONObject(customParametersJson);
            HashMap<String, Object> params = MRGSJson.toHashMap(jsonParams);
            MRGSTracker.trackAdRevenue(monetizationNetwork, mediationNetwork, adRevenue, currencyCode, (Map) params);
        } catch (Throwable e) {
            MRGSLog.error("MRGSTracker#trackAdRevenue failed, cause: " + e);
        }
    }
}
