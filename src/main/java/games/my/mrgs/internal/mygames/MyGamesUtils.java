/*
 * Reads a stored user record from a file in the auth directory, decodes it with a key built from
 * an MRGSDefine constant, and unmarshalls the bytes into a MyGamesUser through its parcel CREATOR.
 * retrieveUserId exposes only the userId, and returns null when the file is absent, decoding
 * yields null, or any step throws.
 */
package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MyGamesUtils {

    private static final String MYGAMES = "mygames.user.dat";
    /**
     * Built once when the class loads, so every load call decodes with the same key bytes.
     */
    private static final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    @Nullable
    private static MyGamesUser load() {
        final File authPath = new File(MRGSFileManager.getAuthPath());
        final byte[] data = MRGSFileManager.readFile(new File(authPath, MYGAMES));
        if (data == null) {
            return null;
        }

        // A null result from MRGS.decode ends the load with null instead of handing null to the
        // unmarshaller.
        final byte[] decoded = MRGS.decode(data, encryptString.getBytes(), false);
        if (decoded == null) {
            return null;
        }

        try {
            return MRGSParcelableUtil.unmarshall(decoded, MyGamesUser.CREATOR);
        } catch (Exception ignored) {
            // No action required.
        }

        return null;
    }

    @Nullable
    public static String retrieveUserId() {
        String userId = null;

        // Catching Throwable here also covers errors raised inside load outside its own Exception
        // handler, so callers only ever see a user id or null.
        try {
            MyGamesUser userInfo = load();
            if (userInfo != null) {
                userId = userInfo.userId;
            }
        } catch (Throwable ignored) {
            // No action required.
        }

        return userId;
    }
}
