package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile of the current user; the tracker adds the user id set with MRGSUsers ("userId").
 */
public final class MRGSTrackerUserProfile extends MRGSTrackerProfile {

    @Nullable
    private String userId;

    public MRGSTrackerUserProfile(@Nullable Map<String, Object> fields) {
        super(fields);
    }

    void setUserId(@NonNull String userId) {
        this.userId = userId;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("userId", userId);
    }
}
