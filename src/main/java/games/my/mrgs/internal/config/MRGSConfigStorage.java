/*
 * Loads the last saved remote configuration from a fixed file in the app's writable directory. The
 * file is Base64-decoded, a keyed transform is reversed with MRGS.decode, and the resulting JSON
 * is parsed into an MRGSConfig. It is the read side of the format that RemoteConfigImpl.saveConfig
 * writes.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;

/** INTERNAL CLASS. For internal use only. */
public final class MRGSConfigStorage {
    public final MRGSConfig readConfig() {
        // RemoteConfigImpl writes while holding a lock on this same instance, so a read and a
        // write never interleave.
        synchronized (this) {
            final String fullPath = MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini";
            final byte[] dataArr = MRGSFileManager.readFile(fullPath);

            // A null result from readFile skips parsing and falls through to return null.
            if (dataArr != null) {
                try {
                    final byte[] base64Arr = Base64.decode(dataArr, Base64.DEFAULT);
                    final String keyStr = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                    final byte[] decodedArr = MRGS.decode(base64Arr, keyStr.getBytes());
                    final JSONObject config = new JSONObject(new String(decodedArr));

                    return MRGSConfig.from(config);
                } catch (Exception e) {
                    MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
                    return null;
                }
            }
        }
        return null;
    }
}
