package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Keys of the SDK's encoded storage (MRGS.encode and MRGS.decode): the application record and the
 * saved service params, the user record, and the sender's saved queue and purchase history.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSDefine {

    // Each key is a placeholder. Any value works for a fresh install, but it must never change
    // afterwards, or data stored earlier can no longer be read.
    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] PASTEBOARD_ENCRYPT_USERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] ENCRIPT_BUFFER = {0, 0, 0, 0, 0, 0, 0, 0};

    private MRGSDefine() {
    }

    /**
     * The key text of one of the keys above: its values as hex digits. Nothing here decodes a
     * hidden key.
     */
    @NonNull
    public static String show_encript_string(@NonNull int[] key) {
        StringBuilder builder = new StringBuilder(key.length);
        for (int value : key) {
            builder.append(Integer.toHexString(value));
        }
        return builder.toString();
    }
}
