package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;

import java.io.IOException;

/**
 * Hands the result of TransferManager.requestAsync to the caller's callback with the request the
 * caller passed (interceptors send changed copies of it), and logs failures. An exception thrown
 * by the caller's callback is logged instead of ending the background thread.
 */
final class EnqueueCallback implements Callback {

    @NonNull
    private final HttpRequest request;
    @NonNull
    private final Callback callback;

    EnqueueCallback(@NonNull HttpRequest request, @NonNull Callback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull HttpRequest sent, @NonNull HttpResponse response) {
        if (!response.isSuccessful()) {
            MRGSLog.vp("requestAsync: " + request.url() + " answered " + response.code() + " " + response.message());
        }
        try {
            callback.onResponse(request, response);
        } catch (RuntimeException e) {
            MRGSLog.error("requestAsync callback failed for " + request.url(), e);
        }
    }

    @Override
    public void onFailure(@NonNull HttpRequest sent, @NonNull IOException e) {
        MRGSLog.vp("requestAsync: " + request.url() + " failed: " + e);
        try {
            callback.onFailure(request, e);
        } catch (RuntimeException ex) {
            MRGSLog.error("requestAsync callback failed for " + request.url(), ex);
        }
    }
}
