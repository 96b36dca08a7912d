package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * The result of RestClient.Call.enqueue, delivered on a background thread: a response of any
 * status code, or the IOException that kept the request from getting one.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Callback {

    void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response);

    void onFailure(@NonNull HttpRequest request, @NonNull IOException e);
}
