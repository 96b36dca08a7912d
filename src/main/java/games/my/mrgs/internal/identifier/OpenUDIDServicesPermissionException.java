package games.my.mrgs.internal.identifier;

import androidx.annotation.RestrictTo;

/**
 * This app does not hold its "&lt;package&gt;.permission.OPEN_UDID", so other apps' OpenUDID
 * services are not asked.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OpenUDIDServicesPermissionException extends Exception {

    public OpenUDIDServicesPermissionException() {
        super("The app doesn't hold its OPEN_UDID permission");
    }
}
