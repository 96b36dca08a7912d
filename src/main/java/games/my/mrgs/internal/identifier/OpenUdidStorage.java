/*
 * Persists the resolved id under the "openUdid" key of the "open_udid_cache" preferences, which
 * resolveOpenUDID reads first. apply writes to disk asynchronously.
 */
package games.my.mrgs.internal.identifier;

import games.my.mrgs.utils.MRGSSharedPreferences;

public final class OpenUdidStorage {
    public static void saveOpenUdid(String udid) {
        MRGSSharedPreferences
                .newInstance("open_udid_cache")
                .edit()
                .putString("openUdid", udid)
                .apply();
    }
}
