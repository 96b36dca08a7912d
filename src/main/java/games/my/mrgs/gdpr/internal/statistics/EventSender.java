/*
 * Makes one blocking HTTP call per event through a RestClient built once per sender, with
 * 10-second connect and read timeouts and a HostSwapInterceptor. The base URL is read from the
 * MRGService instance at send time. Any Exception, including a failed cast or failed encoding,
 * still reaches the callback as false.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.optional.Consumer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends one statistics event to the SDK's host: POST {base url}gdpr/event/ with the event's get
 * params as the query, its post params as a form body and its header params as headers. The
 * callback gets true when the server answered 2xx, false otherwise.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventSender {

    private static final String TAG = "MRGSGDPR.EventSender";
    private static final String PATH = "gdpr/event/";

    @NonNull
    private final RestClient client;

    public EventSender() {
        this.client = new RestClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HostSwapInterceptor())
                .build();
    }

    @WorkerThread
    public void sendEvent(@NonNull Event event, @NonNull Consumer<Boolean> callback) {
        // Starts false, so every failure before a response arrives is reported as not sent.
        boolean isSent = false;
        try {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            // An empty query adds no "?"; get params {a=1, b=2} give "{base
            // url}gdpr/event/?a=1&b=2".
            String query = encode(event.getGetParams());
            HttpRequest.Builder builder = new HttpRequest.Builder()
                    .url(service.getHost().getBaseUrl() + PATH + (query.isEmpty() ? "" : "?" + query))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, encode(event.getPostParams())));
            for (Map.Entry<String, Object> header : event.getHeaderParams().entrySet()) {
                // Null header values are skipped; all other values are sent as their
                // String.valueOf text.
                if (header.getValue() != null) {
                    builder.header(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            HttpResponse response = client.newCall(builder.build()).execute();
            isSent = response.isSuccessful();
            Log.d(TAG, "sendEvent " + event.getAction() + ": " + response);
        } catch (Exception e) {
            Log.e(TAG, "sendEvent " + event.getAction() + " failed, cause: " + e, e);
        }
        // Runs once per call on the calling thread, after the try, whether the send succeeded or
        // threw.
        callback.accept(isSent);
    }

    @NonNull
    private static String encode(@NonNull MRGSMap params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // A null value drops its key entirely, and "&" only separates pairs that are written.
            // For example, {a=1, b=null, c="x y"} encodes to "a=1&c=x+y".
            if (param.getValue() == null) {
                continue;
            }
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return result.toString();
    }
}
