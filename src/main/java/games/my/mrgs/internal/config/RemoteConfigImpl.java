/*
 * Holds the current remote configuration, requests updates through the transfer manager and saves
 * each accepted one to an encoded file. uploadFinished, the transfer-manager callback, checks the
 * payload, parses it into an MRGSConfig and passes it to setConfig. setConfig stores the config,
 * saves it and notifies listeners, in that order. getLatestConfig falls back to the saved file
 * when no config is held yet.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** INTERNAL CLASS. For internal use only. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {
// -[Transfer Manager Listener]-------------------------------------------------------

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
        MRGSLog.vp(TAG + " update config, failed: " + error);
    }

    @Override
    public void uploadFinished(String result, MRGSMap params) {
        // Payloads without an action key are dropped silently, without reaching uploadFailed.
        MRGSMap payload = MRGSJson.mapWithString(result);
        if (payload != null && payload.valueForKey("action") != null) {
            if (!payload.containsKey("response")) {
                uploadFailed(null, "response is null", params);
                return;
            }
            // The value is cast to MRGSMap; an empty map is rejected just like a missing one.
            MRGSMap response = (MRGSMap) payload.get("response");
            if (response == null || response.isEmpty()) {
                uploadFailed(null, "response is null", params);
                return;
            }

            try {
                final MRGSConfig config = MRGSConfig.from(new JSONObject(response.asJsonString()));
                setConfig(config);
                MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
            } catch (JSONException e) {
                // uploadFailed only logs, so on malformed JSON the previous config stays in place.
                uploadFailed(null, e.getMessage(), params);
            }
        }
    }

    private @Nullable MRGSConfig config = null;
    private final MRGSConfigStorage storage = new MRGSConfigStorage();
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();
    private boolean isMobTrackingEnabled = false;

    private void notifyUpdate() {
        if (config != null) {
            // Iterates over a copy so a listener may add or remove listeners during its callback
            // without a ConcurrentModificationException.
            for (OnUpdateConfigListener listener : new ArrayList<>(listeners)) {
                listener.onConfigUpdated(config);
            }
        }
    }

    private void saveConfig() {
        if (config != null) {
            // Uses the same monitor that MRGSConfigStorage.readConfig holds, so a load cannot read
            // the file while this write is in progress.
            synchronized (storage) {
                final String originalJson = config.getOriginalJson();
                final String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                // Reverse of readConfig: keyed encode, then Base64, written as bytes to the same
                // file name.
                final byte[] encodedJson = MRGS.encode(originalJson.getBytes(), key.getBytes());
                final String base64 = Base64.encodeToString(encodedJson, Base64.DEFAULT);
                final byte[] encryptedData = base64.getBytes();
                final String fullPath = MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini";
                MRGSFileManager.writeFile(encryptedData, fullPath);
            }
        }
    }

    private void setConfig(@NonNull MRGSConfig config) {
        synchronized (this) {
            // Assigned before saving and notifying, so listeners calling getConfig already see the
            // new value.
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

//region -[Overrides]----------------------------------------------------------------

    @Override
    public void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    @Nullable
    public MRGSConfig getLatestConfig() {
        // Lazy double-checked load from disk; if the file is missing or unreadable, config stays
        // null and the next call tries again.
        if (config == null) {
            synchronized (this) {
                if (config == null) {
                    config = storage.readConfig();
                }
            }
        }
        return config;
    }

    @Override
    public boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void updateConfig() {
        // Only issues the request; the config changes later, when uploadFinished handles the
        // reply, not when this returns.
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }
//endregion

//region -[Getter|Setter]------------------------------------------------------------

    @Override
    @Nullable
    public MRGSConfig getConfig() {
        // Unlike getLatestConfig, this never reads the saved file.
        return config;
    }

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    public void setMobTrackingEnabled(boolean mobTrackingEnabled) {
        // Takes effect on the next updateConfig call.
        this.isMobTrackingEnabled = mobTrackingEnabled;
    }
//endregion
}
