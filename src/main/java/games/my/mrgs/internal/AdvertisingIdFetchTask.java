package games.my.mrgs.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Fetches the advertising id off the UI thread and posts exactly one answer to the UI thread. With
 * limited ad tracking the device gives no id, and the answer is null.
 */
final class AdvertisingIdFetchTask implements Runnable {

    @NonNull
    private final IdClient idClient;
    @NonNull
    private final Context context;
    @NonNull
    private final MRGSDevice.AdvertisingIdCallback callback;

    AdvertisingIdFetchTask(@NonNull IdClient idClient, @NonNull Context context, @NonNull MRGSDevice.AdvertisingIdCallback callback) {
        this.idClient = idClient;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            IdClient.Info info = idClient.getInfo(context);
            MRGSThreadUtil.invokeInUiThread(new AdvertisingIdDeliveryTask(callback, usableId(info)));
        } catch (NoClassDefFoundError e) {
            Log.v("MRGSDevice", "getAdvertisingId failed, cause: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(() -> callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause())));
        } catch (Exception e) {
            Log.v("MRGSDevice", "getAdvertisingId, fail to retrieve advertising ID: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(() -> callback.onFailure(e));
        }
    }

    /**
     * The info's id, or null when tracking is limited or the id is no real one.
     */
    @Nullable
    static String usableId(@Nullable IdClient.Info info) {
        if (info == null || info.isLimitAdTrackingEnabled()) {
            return null;
        }
        String id = info.getId();
        return id == null || IdClient.INVALID_IDS.contains(id) ? null : id;
    }
}
