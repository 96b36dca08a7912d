package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * Told when a queued request of MRGSTransferManager could not be delivered. The request is the
 * queued wrapper {status, params}, as it sits in MRGSTransferManager.runningRequests.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface RequestCallback {
    /**
     * A cause that is an IOException marks a failure of the network or of the server that a later
     * attempt may get past; any other failure is final for the request.
     */
    void onFailure(@NonNull MRGSMap request, @NonNull MRGSTransferManager.MRGSTransferException error);
}
