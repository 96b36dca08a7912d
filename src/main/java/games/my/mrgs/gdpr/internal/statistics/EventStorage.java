package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.gdpr.internal.statistics.events.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the statistics events that are still to be sent in a preferences file of their own, as a
 * JSON array of Event.toJson() texts. Without a context (the SDK not started) they are kept in
 * memory only.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventStorage {

    private static final String TAG = "MRGSGDPR.EventStorage";
    private static final String PREFERENCES_NAME = "mrgs.gdpr.events";
    private static final String KEY_EVENTS = "events";

    @Nullable
    private final SharedPreferences preferences;
    @NonNull
    private String memory = "[]";

    public EventStorage(@Nullable Context context) {
        Context appContext = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = appContext != null ? appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
    }

    @NonNull
    public synchronized ArrayList<Event> loadEvents() {
        ArrayList<Event> events = new ArrayList<>();
        String stored = preferences != null ? preferences.getString(KEY_EVENTS, "[]") : memory;
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                events.add(Event.fromJson(array.getString(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't read the stored events, cause: " + e.getMessage(), e);
        }
        return events;
    }

    public synchronized void saveEvents(@NonNull ArrayList<Event> events) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            array.put(event.toJson());
        }
        if (preferences != null) {
            preferences.edit().putString(KEY_EVENTS, array.toString()).apply();
        } else {
            memory = array.toString();
        }
    }

    /**
     * Removes from events those that are the same event as the given one: the same get params
     * (action, app, version, hash, time...). Post params are left out, as the device ids are
     * added to an accept event only when it is sent.
     */
    public static void removeEvent(@NonNull List<Event> events, @NonNull Event event) {
        Iterator<Event> iterator = events.iterator();
        while (iterator.hasNext()) {
            if (sameParams(iterator.next().getGetParams(), event.getGetParams())) {
                iterator.remove();
            }
        }
    }

    private static boolean sameParams(@NonNull MRGSMap first, @NonNull MRGSMap second) {
        if (!first.keySet().equals(second.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> entry : first.entrySet()) {
            // Numbers come back from JSON as other Number types, so values are compared as text.
            if (!String.valueOf(entry.getValue()).equals(String.valueOf(second.get(entry.getKey())))) {
                return false;
            }
        }
        return true;
    }
}
