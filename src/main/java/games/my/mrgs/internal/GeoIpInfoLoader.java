/*
 * Two paths through this loader end in finish. On the first path, load registers the loader once
 * as the transfer manager's delegate for its action and queues the request. On the second, the
 * transfer manager calls uploadFinished or uploadFailed. finish then drains pendingCallbacks and
 * clears isLoading under that list's lock. Only a successful answer is kept in cachedInfo, so
 * after an error a later load asks the server again.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the SDK's server where it places the device, with the legacy "GeoIpInfo" action (sent at
 * once, never stored). The server answers {"action": "GeoIpInfo", "response": {"ip": ...,
 * "countryCode": ...}}. The first answer is kept for the process; until it comes, callers wait in
 * pendingCallbacks and one request is running (isLoading). Every waiting caller gets the answer or
 * the error on the UI thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GeoIpInfoLoader implements MRGSTransferManager.MRGSTransferManagerDelegate {

    static final GeoIpInfoLoader INSTANCE = new GeoIpInfoLoader();

    private static final String ACTION = "GeoIpInfo";

    /**
     * Volatile so it can be read without taking the lock; only uploadFinished writes it, and only
     * on success.
     */
    @Nullable
    volatile MRGSGeoIpInfo cachedInfo = null;
    /**
     * Also the lock of isLoading.
     */
    final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> pendingCallbacks = new ArrayList<>();
    /**
     * Guarded by pendingCallbacks; finish resets it on every outcome, so a new load can start
     * after any answer.
     */
    boolean isLoading = false;
    /**
     * Guarded by pendingCallbacks, so two concurrent loads still register the delegate only once
     * for the process.
     */
    private boolean isRegistered = false;

    private GeoIpInfoLoader() {
    }

    @WorkerThread
    void load() {
        MRGService service = MRGService.getInstance();
        // Without an initialised service no request is sent, and the waiting callers get error -1
        // at once.
        if (!service.isInitialized()) {
            finish(null, new MRGSError(-1, "MRGService wasn't initialised"));
            return;
        }
        synchronized (pendingCallbacks) {
            if (!isRegistered) {
                ((MRGServiceImpl) service).registerTransferManagerDelegate(ACTION, this);
                isRegistered = true;
            }
        }
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", ACTION));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE).addObject("NOT_STORE", Boolean.TRUE));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void uploadFinished(String result, MRGSMap requestParams) {
        // A null parse result falls through to error -2. For example, {"errorText": "x"} gives -2
        // "x", and {"response": "text"} is no map, so it gives -2 with the default text.
        MRGSMap answer = MRGSJson.mapWithString(result);
        Object errorText = answer != null ? answer.get("errorText") : null;
        Object response = answer != null ? answer.get("response") : null;
        if (errorText != null || !(response instanceof MRGSMap)) {
            finish(null, new MRGSError(-2, errorText != null ? errorText.toString() : "No geo ip info in the answer"));
            return;
        }
        MRGSMap info = (MRGSMap) response;
        MRGSGeoIpInfo geoIpInfo = new MRGSGeoIpInfo(
                String.valueOf(info.get("ip", "")), String.valueOf(info.get("countryCode", "")));
        cachedInfo = geoIpInfo;
        finish(geoIpInfo, null);
    }

    @Override
    public void uploadFailed(MRGSMap header, String error, MRGSMap request) {
        finish(null, new MRGSError(-3, error));
    }

    private void finish(@Nullable MRGSGeoIpInfo info, @Nullable MRGSError error) {
        List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks;
        synchronized (pendingCallbacks) {
            // The callers are copied and cleared under the lock, then served outside it. A caller
            // added meanwhile waits for the next answer instead of being lost.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            isLoading = false;
        }
        if (error != null) {
            MRGSLog.error("MRGSDevice#getGeoIpInfo failed: " + error);
        }
        for (BiConsumer<MRGSGeoIpInfo, MRGSError> callback : callbacks) {
            // Each caller is posted on its own, and exactly one of info and error is non-null in
            // every call of finish shown.
            MRGSThreadUtil.invokeInUiThread(() -> callback.accept(info, error));
        }
    }
}
