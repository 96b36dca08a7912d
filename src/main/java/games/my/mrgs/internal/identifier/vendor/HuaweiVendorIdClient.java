/*
 * Gets the Huawei ODID through the HMS OpenDevice client and caches it in a lazily created
 * process-wide singleton. On first use, getInfo calls fetchOdidBlocking. That method starts the
 * HMS task, runs its await on a private single-thread executor, and waits at most 15 seconds for
 * the outcome. The cached IdInfo always carries false as its limit-tracking flag. getId and hasId
 * only read that cache and never trigger a fetch.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.opendevice.OpenDeviceClient;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.IdInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiVendorIdClient implements IdClient {

    private static volatile IdClient instance = null;

    @VisibleForTesting
    public HuaweiVendorIdClient() {}

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (HuaweiVendorIdClient.class) {
                if (instance == null) {
                    instance = new HuaweiVendorIdClient();
                }
            }
        }
        return instance;
    }

    /**
     * A single worker thread shared by every fetch on this instance. Calls queue behind one
     * another rather than running in parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private volatile Info info = null;

    @VisibleForTesting
    public String fetchOdidBlocking(@NonNull Context context) throws Exception {
        OpenDeviceClient client = OpenDevice.getOpenDeviceClient(context);
        Task<OdidResult> odidTask = client.getOdid();
        // An await failure or timeout surfaces from get as an ExecutionException. If the outer
        // 15-second wait expires first, get throws TimeoutException instead.
        FutureTask<OdidResult> callable = new FutureTask<>(() -> Tasks.await(odidTask, 15, TimeUnit.SECONDS));
        executorService.submit(callable);
        OdidResult odidResult = callable.get(15, TimeUnit.SECONDS);
        return odidResult.getId();
    }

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
                // Second check under the lock so that only one thread performs the blocking ODID
                // query.
                result = info;
                if (result == null) {
                    String huaweiOdid = fetchOdidBlocking(context);
                    // A throwing fetch skips this assignment, leaving info null so a later getInfo
                    // can retry.
                    result = info = new IdInfo(huaweiOdid, false);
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
