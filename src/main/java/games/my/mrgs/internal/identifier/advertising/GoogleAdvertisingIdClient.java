/*
 * Fetches the device advertising id and limit-ad-tracking flag from Google Play services once, and
 * keeps them in one process-wide singleton that getClient creates lazily. getInfo blocks on the
 * first successful fetch and returns the cached value after that. getId and hasId read only that
 * cache, so they report nothing until getInfo has succeeded. A fetch that throws stores nothing,
 * so a later getInfo call retries.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.IdInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleAdvertisingIdClient implements IdClient {

    private static volatile IdClient instance = null;

    @VisibleForTesting
    public GoogleAdvertisingIdClient() {}

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                if (instance == null) {
                    instance = new GoogleAdvertisingIdClient();
                }
            }
        }
        return instance;
    }

    /**
     * Null until the first successful getInfo, and only written while holding the instance lock.
     */
    private volatile Info info = null;

    @Override
    @Nullable
    public String getId() {
        return info != null ? info.getId() : null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info result = info;
        if (result == null) {
            synchronized (this) {
                // Checked again under the lock so that threads racing past the first null check
                // query Play services only once.
                result = info;
                if (result == null) {
                    AdvertisingIdClient.Info googleInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    result = info = new IdInfo(googleInfo.getId(), googleInfo.isLimitAdTrackingEnabled());
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasId() {
        // False before any successful fetch, and also when the service returned a null id.
        return info != null && info.getId() != null;
    }

}
