package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.TransferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a failed request off TransferManager's running list, so the send loop moves on, and keeps
 * it for a later pass when the failure may pass (no response, 401, 408, 429 or a server error);
 * a request the server refused otherwise is dropped. When no response came at all, the requests
 * still waiting in the running list go back to the buffer too, instead of each failing in turn.
 * Kept requests go back ahead of those buffered meanwhile, in their order. The delegate gets
 * uploadFailed with the request's {"params": ...} wrapper, which carries its action.
 */
final class RequestResultHandler implements RequestResultListener {

    private static final int NO_RESPONSE = -1;

    @Override
    public void handleFailure(@NonNull HttpRequest request, int code, @NonNull MRGSTransferManager.MRGSTransferException exception) {
        TransferManager.runningRequests.remove(request);

        if (code == NO_RESPONSE) {
            final List<HttpRequest> waiting = new ArrayList<>();
            TransferManager.runningRequests.drainTo(waiting);
            // Put back ahead of requests buffered meanwhile, in their order.
            for (int i = waiting.size() - 1; i >= 0; i--) {
                TransferManager.bufferRequestFirst(waiting.get(i));
            }
            TransferManager.bufferRequestFirst(request);
            MRGSLog.d("TransferManager: no response, " + (waiting.size() + 1) + " request(s) kept for later");
        } else if (isKept(code)) {
            TransferManager.bufferRequestFirst(request);
            MRGSLog.d("TransferManager: request kept for later after " + code + ": " + request.url());
        } else {
            MRGSLog.error("TransferManager: request dropped after " + code + ": " + request.url());
        }

        final MRGSMap wrapper = TransferUtils.toMRGSMap(request);
        final MRGSTransferManager.MRGSTransferManagerDelegate delegate = TransferManager._delegate;
        if (delegate != null) {
            delegate.uploadFailed(wrapper, exception.getMessage(), null);
        }
    }

    private static boolean isKept(int code) {
        return code == 401 || code == 408 || code == 429 || code >= 500;
    }
}
