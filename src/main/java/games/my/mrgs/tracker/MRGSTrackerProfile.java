package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile: its fields, and the time the tracker stamped on it ("updateTime", Unix seconds).
 */
public class MRGSTrackerProfile {

    @NonNull
    private final Map<String, Object> fields;
    private int updateTime;

    public MRGSTrackerProfile(@Nullable Map<String, Object> fields) {
        this.fields = fields != null ? new LinkedHashMap<>(fields) : new LinkedHashMap<>();
    }

    void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        json.put("updateTime", updateTime);
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{fields=" + fields + ", updateTime=" + updateTime + "}";
    }
}
