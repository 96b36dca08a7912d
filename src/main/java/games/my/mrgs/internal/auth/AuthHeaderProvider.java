package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;
import games.my.mrgs.internal.api.exceptions.AuthException;

import java.io.IOException;

/**
 * Adds "Authorization: Bearer <token>" to each request. The token is reused until it is about to
 * expire (AuthCenter.isSoonExpired) and then asked for again. When the server refuses a token
 * (401) before that, a new one is asked for and the request is sent once more. A failure to get a
 * token passes on its IOException (an unknown host stays an UnknownHostException, so the host can
 * be swapped); no token at all gives AuthException.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AuthHeaderProvider implements Interceptor {

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";

    @NonNull
    private final AuthCenter authCenter;

    public AuthHeaderProvider(@NonNull AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        final HttpRequest request = chain.request();
        final String token = token(null);
        final HttpResponse response = chain.proceed(authorized(request, token));
        if (response.code() != 401) {
            return response;
        }
        MRGSLog.vp("AuthHeaderProvider: token refused for " + request.url() + ", asking for a new one");
        return chain.proceed(authorized(request, token(token)));
    }

    @NonNull
    private static HttpRequest authorized(@NonNull HttpRequest request, @NonNull String token) {
        return request.newBuilder()
                .header(HEADER_AUTHORIZATION, BEARER + token)
                .build();
    }

    /**
     * One thread at a time asks for a token, so requests sent together share one new token. A
     * refused token is dropped only if no other request has replaced it meanwhile.
     */
    @NonNull
    private String token(@Nullable String refused) throws IOException {
        synchronized (authCenter) {
            if (refused != null && refused.equals(authCenter.getAccessToken())) {
                authCenter.reset();
            }
            if (authCenter.isSoonExpired()) {
                authCenter.authorize();
            }
            final String token = authCenter.getAccessToken();
            if (token == null) {
                throw new AuthException();
            }
            return token;
        }
    }
}
