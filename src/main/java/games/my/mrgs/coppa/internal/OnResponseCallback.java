package games.my.mrgs.coppa.internal;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

/**
 * The answer to one COPPA server request. Exactly one method is called, on the main thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface OnResponseCallback<T> {

    @MainThread
    void onSuccess(@NonNull T result);

    @MainThread
    void onFailure(@NonNull MRGSError error);
}
