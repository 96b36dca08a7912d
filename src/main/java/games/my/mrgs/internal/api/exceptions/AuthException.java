/*
 * Signals an authentication failure as an IOException with the fixed message "Auth Error".
 */
package games.my.mrgs.internal.api.exceptions;

import androidx.annotation.RestrictTo;

import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AuthException extends IOException {
    public AuthException() {
        super("Auth Error");
    }
}
