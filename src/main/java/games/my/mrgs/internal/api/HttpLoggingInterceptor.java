/*
 * An interceptor for RestClient's chain that writes one verbose line before handing the request on
 * and one after the rest of the chain returns or throws. It keeps no fields, so one instance can
 * serve any number of requests at once.
 */
package games.my.mrgs.internal.api;

import android.os.SystemClock;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Logs each request as it is sent and the response or failure it got, with the time taken. The
 * Authorization header's value is never logged.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpLoggingInterceptor implements Interceptor {

    public HttpLoggingInterceptor() {
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        final HttpRequest request = chain.request();
        final HttpRequest.Body body = request.body();
        // Only the presence of an Authorization header is shown, never its value, but a body's
        // content is logged whole.
        MRGSLog.vp("--> " + request.method() + " " + request.url()
                + (request.header("Authorization") != null ? " (authorized)" : "")
                + (body != null ? " " + body.contentType() + " " + body.content() : ""));

        // elapsedRealtime is monotonic, so a wall-clock change during the request can't make the
        // time negative.
        final long start = SystemClock.elapsedRealtime();
        final HttpResponse response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            MRGSLog.vp("<-- " + request.method() + " " + request.url() + " failed: " + e);
            // Rethrown so that earlier steps and the caller still see the failure.
            throw e;
        }
        // Covers every step added after this interceptor as well as the network send.
        final long took = SystemClock.elapsedRealtime() - start;
        MRGSLog.vp("<-- " + response.code() + " " + response.message() + " " + request.url() + " (" + took + " ms) " + response.body());
        return response;
    }
}
