/*
 * Builds an immutable client from a Builder, then wraps each request in a Call. execute and
 * enqueue both start a RealChain at index 0, and each proceed either runs the next interceptor
 * with a chain one index further on or, past the last one, calls send to do the HTTP exchange. The
 * client's timeouts and interceptor list are fixed after build and shared by every call, and
 * newBuilder derives a new client from them.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client on the platform's HttpURLConnection. A call runs the request through the
 * interceptors in the order they were added, and the last step sends it. Responses of any status
 * code are returned; only a request that gets no response throws IOException.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RestClient {

    /**
     * The default for both the connect and the read timeout.
     */
    private static final long DEFAULT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15);

    /**
     * Kept in milliseconds; send casts both to int because HttpURLConnection takes int timeouts.
     */
    private final long connectTimeoutMs;
    private final long readTimeoutMs;
    @NonNull
    private final List<Interceptor> interceptors;

    private RestClient(@NonNull Builder builder) {
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
        // A copy, so interceptors added to the builder after build() don't reach this client.
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    @NonNull
    public Call newCall(@NonNull HttpRequest request) {
        // Nothing is sent until execute or enqueue is called on the result.
        return new Call(this, request);
    }

    /**
     * A builder with this client's timeouts and interceptors; interceptors added to it run after
     * these.
     */
    @NonNull
    public Builder newBuilder() {
        // The builder gets copies, so changing it leaves this client as it is.
        return new Builder(this);
    }

    @NonNull
    private HttpResponse send(@NonNull HttpRequest request) throws IOException {
        // openConnection only creates the connection object; nothing goes over the network until
        // the response code is asked for.
        final URLConnection urlConnection = request.url.openConnection();
        // A URL such as file: or jar: opens a non-HTTP connection, which is turned into an
        // IOException so that callers handle it like any other failed send.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + request.url);
        }
        final HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout((int) connectTimeoutMs);
            connection.setReadTimeout((int) readTimeoutMs);
            // Caching is turned off so each request reaches the server and never gets a cached
            // answer.
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(request.method());
            // setRequestProperty replaces any earlier value, so each header name is sent once.
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            final HttpRequest.Body body = request.body();
            if (body != null) {
                final byte[] bytes = body.bytes();
                connection.setDoOutput(true);
                // Set after the request's own headers, so the body's type overrides any
                // Content-Type header the request carried.
                connection.setRequestProperty("Content-Type", body.contentType().toString());
                // The exact UTF-8 byte count is declared up front, so the body is streamed with a
                // Content-Length header instead of being buffered by the connection first.
                connection.setFixedLengthStreamingMode(bytes.length);
                // Closing the stream completes the body before the response is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            // This call sends the request if it isn't sent yet and throws IOException when no
            // status line comes back.
            final int code = connection.getResponseCode();
            // Error codes carry their body in the error stream; getInputStream would throw.
            final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The stream can be null, e.g. an error code with no error body; the response then has
            // a null body.
            final String text = in != null ? MRGSStreamUtils.streamToString(in) : null;
            return new HttpResponse(code, connection.getResponseMessage(), text);
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            connection.disconnect();
        }
    }

    public static final class Builder {
        private long connectTimeoutMs = DEFAULT_TIMEOUT_MS;
        private long readTimeoutMs = DEFAULT_TIMEOUT_MS;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder() {
        }

        private Builder(@NonNull RestClient client) {
            this.connectTimeoutMs = client.connectTimeoutMs;
            this.readTimeoutMs = client.readTimeoutMs;
            this.interceptors.addAll(client.interceptors);
        }

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            this.connectTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            this.readTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder addInterceptor(@NonNull Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }
    }

    /**
     * One request on one client; execute blocks the calling thread, enqueue runs it in the
     * background.
     */
    public static final class Call {
        @NonNull
        private final RestClient client;
        @NonNull
        private final HttpRequest request;

        private Call(@NonNull RestClient client, @NonNull HttpRequest request) {
            this.client = client;
            this.request = request;
        }

        @NonNull
        public HttpResponse execute() throws IOException {
            // Index 0 starts at the first interceptor; with none added, proceed goes straight to
            // send.
            return new RealChain(client, 0, request).proceed(request);
        }

        public void enqueue(@NonNull Callback callback) {
            // Returns at once; the callback runs later on a background thread.
            MRGSThreadUtil.invokeInBackground(() -> {
                final HttpResponse response;
                try {
                    response = execute();
                } catch (IOException e) {
                    // Only IOException reaches onFailure; the return keeps onResponse from running
                    // as well.
                    callback.onFailure(request, e);
                    return;
                }
                callback.onResponse(request, response);
            });
        }
    }

    private static final class RealChain implements Interceptor.Chain {
        @NonNull
        private final RestClient client;
        /**
         * Which interceptor this chain runs next; equal to the list's size means send.
         */
        private final int index;
        @NonNull
        private final HttpRequest request;

        RealChain(@NonNull RestClient client, int index, @NonNull HttpRequest request) {
            this.client = client;
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public HttpResponse proceed(HttpRequest request) throws IOException {
            // With two interceptors, index 0 runs interceptors[0] with a chain at 1, that one runs
            // interceptors[1] with a chain at 2, and 2 == size makes the request go to send.
            if (index < client.interceptors.size()) {
                final Interceptor interceptor = client.interceptors.get(index);
                // A fresh chain per step, so an interceptor that calls proceed twice (as a retry
                // does) runs every later step again.
                final HttpResponse response = interceptor.intercept(new RealChain(client, index + 1, request));
                // A null return is turned into an IOException naming the interceptor, so callers
                // get a failure instead of a null response.
                if (response == null) {
                    throw new IOException(interceptor.getClass().getName() + " returned no response");
                }
                return response;
            }
            return client.send(request);
        }
    }
}
