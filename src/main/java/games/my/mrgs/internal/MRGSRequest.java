package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * A request of the legacy sender, built from its parts: GET (with the "action"), POST, and
 * SENDING_PARAMS, which only steer the sender (SEND_NOW, NOT_STORE, ...) and are not sent.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSRequest {

    @NonNull
    protected final MRGSMap mGet = new MRGSMap();
    @NonNull
    protected final MRGSMap mPost = new MRGSMap();
    @NonNull
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSRequest() {
    }

    /**
     * The map that MRGSTransferManager.addToSendingBuffer takes. SENDING_PARAMS is left out while
     * empty.
     */
    @NonNull
    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        if (!mSendingParams.isEmpty()) {
            request.put("SENDING_PARAMS", mSendingParams);
        }
        return request;
    }
}
