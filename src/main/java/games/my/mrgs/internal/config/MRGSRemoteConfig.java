package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The application's remote config: fetched from the HTTP API, kept on disk, and handed to the
 * listeners each time a new one arrives.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class MRGSRemoteConfig {

    public static final String TAG = "MRGSRemoteConfig";

    private static volatile MRGSRemoteConfig instance;

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        MRGSRemoteConfig config = instance;
        if (config == null) {
            synchronized (MRGSRemoteConfig.class) {
                config = instance;
                if (config == null) {
                    config = new RemoteConfigImpl();
                    instance = config;
                }
            }
        }
        return config;
    }

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    public abstract void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener);

    /**
     * Asks the server for the config; listeners hear of it when it arrives.
     */
    public abstract void updateConfig();

    /**
     * The config received in this run, or null.
     */
    @Nullable
    public abstract MRGSConfig getConfig();

    /**
     * The config received in this run, or else the one saved by an earlier run, or null.
     */
    @Nullable
    public abstract MRGSConfig getLatestConfig();

    public abstract boolean hasConfig();
}
