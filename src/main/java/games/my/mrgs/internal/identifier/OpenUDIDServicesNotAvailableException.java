package games.my.mrgs.internal.identifier;

import androidx.annotation.RestrictTo;

/**
 * No other app on the device has an OpenUDID service to ask.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OpenUDIDServicesNotAvailableException extends Exception {

    public OpenUDIDServicesNotAvailableException() {
        super("No OpenUDID service of another app is available");
    }
}
