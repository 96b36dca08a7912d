package games.my.mrgs.internal.api;

import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * A step of RestClient's chain. Interceptors run in the order they were added; each calls
 * chain.proceed to hand the request (or a changed copy) to the next one, and the last step sends it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Interceptor {

    HttpResponse intercept(Chain chain) throws IOException;

    interface Chain {
        HttpRequest request();

        HttpResponse proceed(HttpRequest request) throws IOException;
    }
}
