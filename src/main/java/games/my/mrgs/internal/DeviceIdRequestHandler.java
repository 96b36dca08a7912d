package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Sends one request of MRGSTransferManager over HTTP once the device id is known, and takes it out
 * of MRGSTransferManager.runningRequests whatever the outcome.
 * <p>
 * The legacy protocol: a POST to the SDK's host, getBaseUrl() + LEGACY_PATH, with the GET params
 * form-encoded into the query and the POST params form-encoded into the body (MRGS.formatForHTTP:
 * keys sorted, nested maps as key[sub]), and the signature appended to the query as its last
 * parameter: "?GET&hash=md5(GET&POST&appSecret)". The server answers a JSON object with the
 * "action"; it goes to MRGSTransferManager.handleLoadData, which hands it to the delegate's
 * uploadFinished, and the integration check learns that a request reached the server. A failure
 * goes to the RequestCallback.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class DeviceIdRequestHandler implements MRGSDevice.CallbackOpenUDID {

    /**
     * Path of the legacy protocol on the SDK's host.
     */
    static final String LEGACY_PATH = "legacy/";
    private static final int CONNECT_TIMEOUT_S = 30;
    private static final int READ_TIMEOUT_S = 30;

    private static RestClient client;

    @NonNull
    private final MRGSMap params;
    @NonNull
    private final MRGSMap request;
    @NonNull
    private final RequestCallback callback;

    /**
     * @param params  the request's params {GET, POST, SENDING_PARAMS}
     * @param request the queued wrapper {status, params}
     */
    DeviceIdRequestHandler(@NonNull MRGSMap params, @NonNull MRGSMap request, @NonNull RequestCallback callback) {
        this.params = params;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Sends the request, with the device id in GET "openUDID" when one is given. Blocks until the
     * server answered or the send failed, so it runs on the sender's thread.
     */
    @WorkerThread
    @Override
    public void result(@Nullable String deviceId) {
        MRGSMap get = (MRGSMap) params.get("GET");
        MRGSMap post = (MRGSMap) params.get("POST", new MRGSMap());
        if (deviceId != null) {
            get.put("openUDID", deviceId);
        }

        String action = String.valueOf(get.get("action"));
        HttpResponse response;
        try {
            String getString = MRGS.formatForHTTP(get, null);
            String postString = MRGS.formatForHTTP(post, null);
            String hash = MRGSTransferManager.getHash(action, getString, postString);
            String query = getString.isEmpty() ? "hash=" + hash : getString + "&hash=" + hash;

            HttpRequest httpRequest = new HttpRequest.Builder()
                    .url(getEndpoint() + "?" + query)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, postString))
                    .build();
            response = getClient().newCall(httpRequest).execute();
        } catch (IOException e) {
            fail("Couldn't send " + action + ": " + e, e);
            return;
        } catch (Exception e) {
            fail("Couldn't send " + action + ": " + e, null);
            return;
        }

        int code = response.code();
        if (code < 200 || code >= 300) {
            String message = action + " failed with HTTP " + code + " " + response.message();
            // A server error may pass; a refusal (4xx) does not.
            fail(message, code >= 500 ? new IOException(message) : null);
            return;
        }

        MRGSTransferManager.runningRequests.remove(request);
        MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
        try {
            MRGSTransferManager.handleLoadData(response.body(), params);
        } catch (Exception e) {
            MRGSLog.error("MRGSTransferManager couldn't handle the answer to " + action, e);
        }
    }

    private void fail(@NonNull String message, @Nullable IOException cause) {
        MRGSTransferManager.MRGSTransferException error = new MRGSTransferManager.MRGSTransferException(message);
        if (cause != null) {
            error.initCause(cause);
        }
        callback.onFailure(request, error);
    }

    /**
     * LEGACY_PATH on the SDK's host (the one MRGService.setHost set, or the default).
     */
    @NonNull
    private static String getEndpoint() {
        return ((MRGServiceImpl) MRGService.getInstance()).getHost().getBaseUrl() + LEGACY_PATH;
    }

    @NonNull
    private static synchronized RestClient getClient() {
        if (client == null) {
            client = new RestClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
