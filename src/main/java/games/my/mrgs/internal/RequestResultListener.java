package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.api.HttpRequest;

/**
 * Told about a request of TransferManager's running list that got no 200 answer: code is the
 * HTTP status, or -1 when no response came. It must take the request off the running list.
 */
interface RequestResultListener {
    void handleFailure(@NonNull HttpRequest request, int code, @NonNull MRGSTransferManager.MRGSTransferException exception);
}
