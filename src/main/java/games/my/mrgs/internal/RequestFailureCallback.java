package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a failed request out of MRGSTransferManager.runningRequests, so the send loop moves on, and
 * reports it to the delegate with uploadFailed(wrapper, message, null).
 * <p>
 * A failure that a later attempt may get past (the cause is an IOException: no connection, a
 * timeout, a server error) ends the current send cycle: the request and every request still
 * running go back to the front of the sending buffer in their order, and are sent again on a later
 * cycle. The failed request is then sent as a new attempt: its status counts the attempts, it gets
 * a new requestUniqueId, and previousRequestIdentifier / previousRequestFailReason tell the server
 * of the attempt that failed. Any other failure (a malformed request, a refusal by the server)
 * drops the request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class RequestFailureCallback implements RequestCallback {

    RequestFailureCallback() {
    }

    @Override
    public void onFailure(@NonNull MRGSMap request, @NonNull MRGSTransferManager.MRGSTransferException error) {
        String message = error.getMessage();
        MRGSLog.error("MRGSTransferManager request failed: " + message);

        if (error.getCause() instanceof IOException) {
            prepareNextAttempt(request, message);
            List<MRGSMap> unsent = new ArrayList<>();
            synchronized (MRGSTransferManager._sendingBuffer) {
                MRGSTransferManager.runningRequests.drainTo(unsent);
                if (!unsent.contains(request)) {
                    unsent.add(0, request);
                }
                MRGSTransferManager._sendingBuffer.addAll(0, unsent);
            }
            MRGSLog.d("MRGSTransferManager: " + unsent.size() + " request(s) kept for the next attempt");
        } else {
            MRGSTransferManager.runningRequests.remove(request);
        }

        MRGSTransferManager.MRGSTransferManagerDelegate delegate = MRGSTransferManager._delegate;
        if (delegate != null) {
            try {
                delegate.uploadFailed(request, message, null);
            } catch (Exception e) {
                MRGSLog.error("MRGSTransferManager uploadFailed delegate failed", e);
            }
        }
    }

    private static void prepareNextAttempt(@NonNull MRGSMap request, String reason) {
        Object status = request.get("status");
        int attempts = status instanceof Integer ? (Integer) status : 1;
        request.put("status", attempts + 1);

        Object params = request.get("params");
        if (params instanceof MRGSMap) {
            Object post = ((MRGSMap) params).get("POST");
            if (post instanceof MRGSMap) {
                MRGSMap postParams = (MRGSMap) post;
                postParams.put("previousRequestIdentifier", postParams.get("requestUniqueId", ""));
                postParams.put("previousRequestFailReason", reason == null ? "" : reason);
                postParams.put("requestUniqueId", MRGSTransferManager.generateUniqueRequestIdentifier());
            }
        }
    }
}
