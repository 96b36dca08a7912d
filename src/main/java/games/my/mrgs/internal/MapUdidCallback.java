package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Fills one request map: accept sets the user ID, result fills sending params from the open
 * UDID.
 */
public final class MapUdidCallback implements Consumer, MRGSDevice.CallbackOpenUDID {

    public final MRGSMap map;

    public MapUdidCallback(@NonNull MRGSMap map) {
        this.map = map;
    }

    @Override
    public void accept(@Nullable Object userId) {
        // The cast throws ClassCastException if anything other than a String or null arrives.
        MRGSTransferManager.setUserId(map, (String) userId);
    }

    @Override
    public void result(@Nullable String openUDID) {
        MRGSTransferManager.fillSendingParams(map, openUDID);
    }
}
