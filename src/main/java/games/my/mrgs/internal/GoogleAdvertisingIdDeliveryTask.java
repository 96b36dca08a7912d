package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;

/**
 * Gives the Google advertising id the device keeps (null with limited ad tracking) to the
 * callback; posted to the UI thread.
 */
final class GoogleAdvertisingIdDeliveryTask implements Runnable {

    @NonNull
    private final DeviceImpl device;
    @NonNull
    private final MRGSDevice.AdvertisingIdCallback callback;

    GoogleAdvertisingIdDeliveryTask(@NonNull DeviceImpl device, @NonNull MRGSDevice.AdvertisingIdCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onSuccess(device.googleAdvertisingId);
    }
}
