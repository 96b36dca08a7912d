package games.my.mrgs.internal.api;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.exceptions.AuthException;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;

/**
 * Sends a request up to the given number of times while it fails with an IOException or a server
 * error (5xx), pausing briefly between attempts. Interceptors added after this one run again on
 * every attempt, so a host swapped after a failure is used by the next attempt. The last attempt's
 * response or exception is passed on. Authorization failures are not retried.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RetryRequestInterceptor implements Interceptor {

    private static final int DEFAULT_ATTEMPTS = 3;
    private static final long PAUSE_BETWEEN_ATTEMPTS_MS = 500;

    private final int attempts;

    public RetryRequestInterceptor() {
        this(DEFAULT_ATTEMPTS);
    }

    /**
     * Values below 1 count as 1, i.e. no retry.
     */
    public RetryRequestInterceptor(int attempts) {
        this.attempts = Math.max(1, attempts);
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        final HttpRequest request = chain.request();
        for (int attempt = 1; ; attempt++) {
            try {
                final HttpResponse response = chain.proceed(request);
                if (response.code() < 500 || attempt >= attempts) {
                    return response;
                }
                MRGSLog.vp("RetryRequestInterceptor: " + request.url() + " answered " + response.code() + ", attempt " + attempt + " of " + attempts);
            } catch (AuthException e) {
                throw e;
            } catch (IOException e) {
                if (attempt >= attempts) {
                    throw e;
                }
                MRGSLog.vp("RetryRequestInterceptor: " + request.url() + " failed: " + e + ", attempt " + attempt + " of " + attempts);
            }
            MRGSThreadUtil.sleepSilently(PAUSE_BETWEEN_ATTEMPTS_MS);
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Interrupted while retrying " + request.url());
            }
        }
    }
}
