/*
 * Gives the same lazy, cached access as the Google advertising client, but reads the advertising
 * id and limit-tracking flag from Huawei Mobile Services. getClient returns one shared instance.
 * The first successful getInfo fills the cache, and getId and hasId read only that cache. An
 * exception from the HMS call goes to the caller and leaves the cache empty, so the next getInfo
 * call tries again.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.IdInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiAdvertisingIdClient implements IdClient {

    private static volatile IdClient instance = null;

    @VisibleForTesting
    public HuaweiAdvertisingIdClient() {}

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                if (instance == null) {
                    instance = new HuaweiAdvertisingIdClient();
                }
            }
        }
        return instance;
    }

    /**
     * Volatile so the unlocked read in getInfo sees an IdInfo that another thread has fully built.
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
                // The re-read inside the lock stops a second thread from repeating the HMS query.
                result = info;
                if (result == null) {
                    AdvertisingIdClient.Info huaweiInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    result = info = new IdInfo(huaweiInfo.getId(), huaweiInfo.isLimitAdTrackingEnabled());
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

}
