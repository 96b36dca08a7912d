package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's HTTP API calls. Each call queues a request with TransferManager, which sends it with
 * an OAuth token and hands the response to the delegates registered for its action.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGServiceApi {

    /**
     * Asks for the application's remote config; the answer's action is "config".
     */
    void config(boolean isMobTrackingEnabled);

    /**
     * Sends a batch of tracker events to their endpoint, e.g. "event/custom/".
     */
    void events(@NonNull String endpoint, @NonNull List<JSONObject> events);
}
