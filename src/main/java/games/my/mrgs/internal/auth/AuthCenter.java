/*
 * Declares operations to obtain an auth token, read its access token, check whether the token is
 * still valid or close to expiry, and discard it.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;


/** INTERNAL CLASS. For internal use only. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface AuthCenter {
    AuthToken authorize() throws IOException;

    @Nullable
    String getAccessToken();

    boolean isAuthorized();
    boolean isSoonExpired();

    void reset();
}
