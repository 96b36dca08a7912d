package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event sent to its own endpoint with its parameters as they are.
 */
public final class MRGSTrackerEvent {

    @NonNull
    public final String endpoint;
    @NonNull
    private final Map<String, Object> params;

    public MRGSTrackerEvent(@NonNull String endpoint, @Nullable Map<String, Object> params) {
        this.endpoint = endpoint;
        this.params = params != null ? new LinkedHashMap<>(params) : new LinkedHashMap<>();
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSTrackerEvent{endpoint='" + endpoint + "', params=" + params + "}";
    }
}
