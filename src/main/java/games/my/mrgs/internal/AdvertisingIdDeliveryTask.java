package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;

/**
 * Gives an advertising id, or null for none, to the callback; posted to the UI thread.
 */
final class AdvertisingIdDeliveryTask implements Runnable {

    @NonNull
    private final MRGSDevice.AdvertisingIdCallback callback;
    @Nullable
    private final String advertisingId;

    AdvertisingIdDeliveryTask(@NonNull MRGSDevice.AdvertisingIdCallback callback, @Nullable String advertisingId) {
        this.callback = callback;
        this.advertisingId = advertisingId;
    }

    @Override
    public void run() {
        callback.onSuccess(advertisingId);
    }
}
