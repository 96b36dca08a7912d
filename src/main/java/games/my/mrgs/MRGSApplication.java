package games.my.mrgs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

/**
 * The application as the SDK sees it: identity, install record and sharing.
 */
public abstract class MRGSApplication {

    private static volatile MRGSApplication instance;

    @NonNull
    public static MRGSApplication getInstance() {
        MRGSApplication application = instance;
        if (application == null) {
            synchronized (MRGSApplication.class) {
                application = instance;
                if (application == null) {
                    application = new MRGSApplicationImpl();
                    instance = application;
                }
            }
        }
        return application;
    }

    /**
     * The MRGS app id given at start; empty before.
     */
    public abstract String getAppId();

    @NonNull
    public abstract String getAppSecret();

    @Nullable
    public abstract String getApplicationBuild();

    @NonNull
    public abstract String getApplicationBundleName();

    @Nullable
    public abstract String getApplicationVersion();

    @NonNull
    public abstract MRGSMap getDictionary();

    /**
     * Milliseconds of the first recorded start, or -1 when there is none.
     */
    public abstract long getInstallTime();

    public abstract int getLauncherIconId(@NonNull Context context);

    @Nullable
    public abstract String getPackageName();

    public abstract void markAsUpdated(@Nullable Date upgradeDate);

    public abstract void share(@NonNull Context context, @NonNull MRGSShareOptions options);

    /**
     * The callback runs once on the main thread with the result, or with an error when the share
     * could not start.
     */
    public abstract void share(@NonNull Context context,
                               @NonNull MRGSShareOptions options,
                               @Nullable BiConsumer<MRGSShareResult, MRGSError> callback);
}
