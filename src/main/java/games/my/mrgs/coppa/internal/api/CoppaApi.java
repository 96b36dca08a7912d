package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.coppa.internal.ApiResultCallback;

import java.util.List;

/**
 * The COPPA server: it keeps a parent's email until the parent confirms it. Calls block, so they
 * run on a background thread; the answer goes to the callback.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface CoppaApi {

    /**
     * Asks whether a parent confirmed the emails sent before, given by the tokens the server
     * returned for them.
     */
    @WorkerThread
    void checkEmail(@NonNull List<String> tokens, @NonNull ApiResultCallback callback);

    /**
     * Sends a parent's email; the server mails the parent and answers with the email's token.
     */
    @WorkerThread
    void createEmail(@NonNull String email, @NonNull String country, @NonNull ApiResultCallback callback);
}
