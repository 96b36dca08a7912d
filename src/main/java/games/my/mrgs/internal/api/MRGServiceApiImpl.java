package games.my.mrgs.internal.api;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the API requests on the host's endpoints of the application:
 * config: GET {api}/config/?mobTracking=0|1, queued ahead of other requests;
 * events: POST {api}/{endpoint} with the batch as a JSON array, queued last.
 * The URL is built when the call is made, so it follows the host in use at that moment.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGServiceApiImpl implements MRGServiceApi {

    private static final String CONFIG_PATH = "config/";
    private static final String PARAM_MOB_TRACKING = "mobTracking";

    @NonNull
    private final String appId;
    @NonNull
    private final MRGSHost host;

    public MRGServiceApiImpl(@NonNull String appId, @NonNull MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config(boolean isMobTrackingEnabled) {
        final String url = Uri.parse(host.makeEndpoint(appId, CONFIG_PATH))
                .buildUpon()
                .appendQueryParameter(PARAM_MOB_TRACKING, isMobTrackingEnabled ? "1" : "0")
                .build()
                .toString();
        final HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .get()
                .build();
        TransferManager.addRequestFirst(request);
    }

    @Override
    public void events(@NonNull String endpoint, @NonNull List<JSONObject> events) {
        if (events.isEmpty()) {
            return;
        }
        final JSONArray batch = new JSONArray();
        for (JSONObject event : events) {
            batch.put(event);
        }
        final HttpRequest request = new HttpRequest.Builder()
                .url(host.makeEndpoint(appId, endpoint))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, batch.toString()))
                .build();
        MRGSLog.d("MRGServiceApi events: " + events.size() + " to " + endpoint);
        TransferManager.addRequestToBuffer(request);
    }
}
