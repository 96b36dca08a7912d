package games.my.mrgs.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the purchases that the purchase auto-tracker found in the billing history to the HTTP API
 * (endpoint "event/purchaseHistory/"), one event per purchase with the device's OpenUDID and the
 * current user id. An event is sent as soon as it is ready; events made before the sender runs
 * wait here until flush.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MetricsCenter {

    private static final String HISTORY_PURCHASE_ENDPOINT = "event/purchaseHistory/";

    private static volatile MetricsCenter instance;

    private final List<JSONObject> pending = new ArrayList<>();

    private MetricsCenter() {
    }

    @NonNull
    public static MetricsCenter getInstance() {
        MetricsCenter center = instance;
        if (center == null) {
            synchronized (MetricsCenter.class) {
                center = instance;
                if (center == null) {
                    center = new MetricsCenter();
                    instance = center;
                }
            }
        }
        return center;
    }

    public void addHistoryPurchaseEvent(@NonNull InAppHistoryPurchase purchase) {
        final JSONObject event;
        try {
            event = toJson(purchase);
        } catch (JSONException e) {
            MRGSLog.error("MetricsCenter couldn't report history purchase " + purchase.getProductIds() + ": " + e);
            return;
        }

        MRGSDevice.getInstance().getOpenUDID(Tracker.withOpenUDID(event, data -> {
            synchronized (pending) {
                pending.add(data);
            }
            flush();
        }));
    }

    /**
     * Sends the waiting events in one batch; nothing happens before TransferManager runs.
     */
    public void flush() {
        final MRGServiceApi api = TransferManager.serviceApi();
        if (api == null) {
            return;
        }
        final List<JSONObject> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        api.events(HISTORY_PURCHASE_ENDPOINT, batch);
    }

    @NonNull
    private static JSONObject toJson(@NonNull InAppHistoryPurchase purchase) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("productIds", new JSONArray(purchase.getProductIds()));
        json.put("type", purchase.getPurchaseType());
        json.put("purchaseToken", purchase.getPurchaseToken());
        json.put("purchaseTime", purchase.getPurchaseTime());
        json.put("developerPayload", purchase.getDeveloperPayload());
        json.put("originalJson", purchase.getOriginalJson());
        json.put("signature", purchase.getSignature());
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isNotEmpty(userId)) {
            json.put("userId", userId);
        }
        return json;
    }
}
