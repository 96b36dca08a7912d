package games.my.mrgs.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Fetches the Google advertising id (whatever the platform) off the UI thread, keeps it in the
 * device, and posts exactly one answer to the UI thread. With limited ad tracking the id is null.
 * A failure leaves the device without it, so a later call fetches again.
 */
final class GoogleAdvertisingIdFetchTask implements Runnable {

    @NonNull
    private final DeviceImpl device;
    @NonNull
    private final MRGSDevice.AdvertisingIdCallback callback;

    GoogleAdvertisingIdFetchTask(@NonNull DeviceImpl device, @NonNull MRGSDevice.AdvertisingIdCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        Context context = device.getContext();
        if (context == null) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onFailure(new IllegalStateException("MRGService has no context")));
            return;
        }
        try {
            String id = AdvertisingIdFetchTask.usableId(GoogleAdvertisingIdClient.getClient().getInfo(context));
            device.googleAdvertisingId = id;
            device.hasGoogleAdvertisingId = true;
            MRGSThreadUtil.invokeInUiThread(new GoogleAdvertisingIdDeliveryTask(device, callback));
        } catch (NoClassDefFoundError e) {
            Log.v("MRGSDevice", "retrieveGoogleAdvertisingId failed, cause: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(() -> callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause())));
        } catch (Exception e) {
            Log.v("MRGSDevice", "retrieveGoogleAdvertisingId, fail to retrieve advertising ID: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(() -> callback.onFailure(e));
        }
    }
}
