package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Keeps the OpenUDID that OpenUDID resolved in the device, so later calls answer from memory, and
 * hands it to the caller's callback on the thread OpenUDID delivers on.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class OpenUdidResultHandler implements Consumer<String> {

    @NonNull
    private final DeviceImpl device;
    @NonNull
    private final MRGSDevice.CallbackOpenUDID callback;

    OpenUdidResultHandler(@NonNull DeviceImpl device, @NonNull MRGSDevice.CallbackOpenUDID callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void accept(@Nullable String openUDID) {
        if (openUDID != null) {
            device._openUDID = openUDID;
        }
        callback.result(openUDID);
    }
}
