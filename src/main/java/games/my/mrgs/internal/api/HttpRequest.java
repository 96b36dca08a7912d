package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable request. The URL is both the field url (Kotlin reads request.url.host) and the
 * method url() (Java); both give the same java.net.URL. Headers added by interceptors go on a copy
 * made with newBuilder(), so the request a sender queued stays as it was.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpRequest {

    static final String GET = "GET";
    static final String POST = "POST";

    @NonNull
    public final URL url;
    @NonNull
    private final String method;
    @NonNull
    private final Map<String, String> headers;
    @Nullable
    private final Body body;

    private HttpRequest(@NonNull Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.body = builder.body;
    }

    @NonNull
    public URL url() {
        return url;
    }

    @NonNull
    public String method() {
        return method;
    }

    /**
     * The value of a header set on this request, or null.
     */
    @Nullable
    public String header(@NonNull String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @NonNull
    public Map<String, String> headers() {
        return headers;
    }

    @Nullable
    public Body body() {
        return body;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpRequest{" + method + " " + url + "}";
    }

    /**
     * A request body: its content type and its text, sent as UTF-8.
     */
    public static final class Body {
        @NonNull
        private final MediaType contentType;
        @NonNull
        private final String content;

        private Body(@NonNull MediaType contentType, @NonNull String content) {
            this.contentType = contentType;
            this.content = content;
        }

        @NonNull
        public static Body create(@NonNull MediaType contentType, @Nullable String content) {
            return new Body(contentType, content != null ? content : "");
        }

        @NonNull
        public MediaType contentType() {
            return contentType;
        }

        @NonNull
        public String content() {
            return content;
        }

        @NonNull
        byte[] bytes() {
            return content.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static final class Builder {
        private URL url;
        private String method = GET;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Body body;

        public Builder() {
        }

        private Builder(@NonNull HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.headers.putAll(request.headers);
            this.body = request.body;
        }

        /**
         * Throws IllegalArgumentException when url is not an absolute URL.
         */
        @NonNull
        public Builder url(@NonNull String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid url: " + url, e);
            }
            return this;
        }

        @NonNull
        public Builder get() {
            this.method = GET;
            this.body = null;
            return this;
        }

        @NonNull
        public Builder post(@NonNull Body body) {
            this.method = POST;
            this.body = body;
            return this;
        }

        /**
         * Sets a header, replacing an earlier value of the same name.
         */
        @NonNull
        public Builder header(@NonNull String name, @NonNull String value) {
            headers.keySet().removeIf(key -> key.equalsIgnoreCase(name));
            headers.put(name, value);
            return this;
        }

        @NonNull
        Builder method(@NonNull String method, @Nullable Body body) {
            this.method = method;
            this.body = body;
            return this;
        }

        /**
         * Throws IllegalStateException when no url was set.
         */
        @NonNull
        public HttpRequest build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
