/*
 * Provides one process-wide IdClient that forwards advertising-id calls to a delegate chosen at
 * init. getClient lazily creates the shared wrapper. init sets the delegate from the platform, or
 * to a NoneIdClient when anonymization is on, and then starts a background AdvertisingIdUpdater
 * that calls getInfo once. Until init has run the delegate is null, so getId returns null, hasId
 * returns false and isInitialized reports false.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AdvertisingIdClientWrapper implements IdClient {
    static final String TAG = "AdvertisingIdClientWrapper";

    private static AdvertisingIdClientWrapper instance = null;
    @Nullable
    private IdClient advertisingIdClient;

    @VisibleForTesting
    public AdvertisingIdClientWrapper(@NonNull IdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    @VisibleForTesting
    public AdvertisingIdClientWrapper() {
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // Platform mapping: HUAWEI uses the Huawei client and FACEBOOK_CLOUD gets a client that
        // never reports an id. Every other platform falls through to the Google client.
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        }

        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        }

        return GoogleAdvertisingIdClient.getClient();
    }

    @NonNull
    public static IdClient getClient() {
        // Double-checked creation: the unlocked read serves the common case. The second read
        // inside the class lock makes threads that raced past the first check reuse the wrapper
        // built first.
        AdvertisingIdClientWrapper wrapper = instance;
        if (wrapper == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                wrapper = instance;
                if (wrapper == null) {
                    wrapper = new AdvertisingIdClientWrapper();
                    instance = wrapper;
                }
            }
        }

        return wrapper;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean isAnonymizationEnabled) {
        MRGSLog.function();
        // The cast holds because getClient only ever stores an AdvertisingIdClientWrapper. Calling
        // init again replaces the delegate and starts another background update.
        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) AdvertisingIdClientWrapper.getClient();
        wrapper.advertisingIdClient = isAnonymizationEnabled ? new NoneIdClient() : createInstance(platform);
        // The update runs in the background, so init returns before any advertising info has been
        // fetched.
        wrapper.update();
    }

    public static boolean isInitialized() {
        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) AdvertisingIdClientWrapper.getClient();
        return wrapper.advertisingIdClient != null;
    }

    private void update() {
        MRGSThreadUtil.invokeInBackground(new AdvertisingIdUpdater(this));
    }

    @Nullable
    @Override
    public String getId() {
        // Reading the field once into a local keeps the null check and the call on the same
        // delegate, even if init swaps it in between.
        IdClient client = advertisingIdClient;
        return client != null ? client.getId() : null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return advertisingIdClient.getInfo(context);
    }

    @Override
    public boolean hasId() {
        IdClient client = advertisingIdClient;
        return client != null && client.hasId();
    }
}
