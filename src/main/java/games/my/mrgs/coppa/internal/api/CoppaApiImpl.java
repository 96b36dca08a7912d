/*
 * Sends the two COPPA form posts and reports each outcome through an ApiResultCallback. The public
 * methods only encode a form and pass it to post. post reads the credentials, blocks on the
 * request and sorts the answer, and each of its return paths calls the callback once, with an
 * error or with the inner response object.
 */
package games.my.mrgs.coppa.internal.api;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.internal.ApiResultCallback;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The COPPA endpoints of the application's HTTP API on the SDK's host:
 * POST api/{appId}/coppa/email/ (form email, country) and POST api/{appId}/coppa/email/check/
 * (form tokens, comma separated). Each request carries "Authorization: Basic base64(appId:appSecret)".
 * A 2xx answer is {"action", "currentTime", "response": {...}} and its "response" goes to the
 * callback; any other answer, or none, is a network error with the server's error_description.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaApiImpl implements CoppaApi {

    /**
     * These paths are relative; post hands them, together with the app id, to host.makeEndpoint to
     * form the full URL.
     */
    private static final String PATH_EMAIL = "coppa/email/";
    private static final String PATH_CHECK = "coppa/email/check/";

    @NonNull
    private final Supplier<String> appId;
    @NonNull
    private final Supplier<String> appSecret;
    @NonNull
    private final MRGSHost host;
    /**
     * One client per instance, reused by every request, with connect and read limits of 10 seconds
     * each.
     */
    @NonNull
    private final RestClient client = new RestClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * The id and secret are read at each request, so a setUp after construction applies.
     */
    public CoppaApiImpl(@NonNull Supplier<String> appId, @NonNull Supplier<String> appSecret, @NonNull MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @WorkerThread
    @Override
    public void checkEmail(@NonNull List<String> tokens, @NonNull ApiResultCallback callback) {
        // The tokens are joined first and then encoded as one value, so the commas travel as %2C:
        // ["a","b"] gives "tokens=a%2Cb", and an empty list gives "tokens=".
        post(PATH_CHECK, "tokens=" + Uri.encode(String.join(",", tokens)), callback);
    }

    @WorkerThread
    @Override
    public void createEmail(@NonNull String email, @NonNull String country, @NonNull ApiResultCallback callback) {
        post(PATH_EMAIL, "email=" + Uri.encode(email) + "&country=" + Uri.encode(country), callback);
    }

    @WorkerThread
    private void post(@NonNull String path, @NonNull String form, @NonNull ApiResultCallback callback) {
        final String id = appId.get();
        final String secret = appSecret.get();
        // Without both values no Authorization header can be built, so this fails before any
        // network use.
        if (MRGSStringUtils.isEmpty(id) || MRGSStringUtils.isEmpty(secret)) {
            callback.onFailure(MRGSCOPPAException.appIdNotSet());
            return;
        }
        // NO_WRAP keeps the encoding on one line; a line break inside a header value would corrupt
        // the request.
        final String credentials = Base64.encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        final HttpRequest request = new HttpRequest.Builder()
                .url(host.makeEndpoint(id, path))
                .header("Authorization", "Basic " + credentials)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, form))
                .build();
        final HttpResponse response;
        try {
            // Blocks until the server answers or the client gives up, which is why callers must be
            // off the main thread.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            MRGSLog.error("MRGSCOPPA request " + path + " failed", e);
            callback.onFailure(MRGSCOPPAException.networkError("Couldn't reach the server: " + e.getMessage()));
            return;
        }

        final String body = response.body();
        JSONObject json = null;
        try {
            // A null body is parsed as an empty string, which throws, so json stays null; the
            // parse failure is only logged because the status check below still decides the
            // outcome.
            json = new JSONObject(body != null ? body : "");
        } catch (JSONException e) {
            MRGSLog.d("MRGSCOPPA request " + path + ": the answer is no JSON object: " + body);
        }
        if (!response.isSuccessful()) {
            // error_description wins, then error: {"error":"invalid_client"} yields
            // "invalid_client", and a body with neither key, or with no JSON at all, yields an
            // empty description.
            final String description = json != null ? json.optString("error_description", json.optString("error")) : "";
            // An empty description falls back to the status code, e.g. "The server answered 503".
            callback.onFailure(MRGSCOPPAException.networkError(MRGSStringUtils.isNotEmpty(description)
                    ? description
                    : "The server answered " + response.code()));
            return;
        }
        // A 2xx answer still fails when its body isn't JSON or has no object under "response".
        final JSONObject result = json != null ? json.optJSONObject("response") : null;
        if (result == null) {
            callback.onFailure(MRGSCOPPAException.networkError("The server's answer has no response: " + body));
            return;
        }
        callback.onSuccess(result);
    }
}
