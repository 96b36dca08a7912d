package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;

/**
 * Gives a vendor id that is already known to the callback; posted to the UI thread.
 */
final class VendorIdDeliveryTask implements Runnable {

    @NonNull
    private final MRGSDevice.OnVendorIdCallback callback;
    @Nullable
    private final String vendorId;

    VendorIdDeliveryTask(@NonNull MRGSDevice.OnVendorIdCallback callback, @Nullable String vendorId) {
        this.callback = callback;
        this.vendorId = vendorId;
    }

    @Override
    public void run() {
        callback.onSuccess(vendorId);
    }
}
