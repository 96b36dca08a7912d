/*
 * Gets the app set id from Google Play services and caches it in a lazily created process-wide
 * singleton, in the same pattern as the advertising clients. On first use, getInfo calls
 * fetchAppSetIdBlocking. That method starts the Play services task, waits for it on a private
 * single-thread executor, and blocks the caller for at most 15 seconds. The result is wrapped in
 * an IdInfo whose limit-tracking flag is always false. getId and hasId read only the cached value.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.IdInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleVendorIdClient implements IdClient {

    private static volatile IdClient instance = null;

    @VisibleForTesting
    public GoogleVendorIdClient() {}

    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (GoogleVendorIdClient.class) {
                if (instance == null) {
                    instance = new GoogleVendorIdClient();
                }
            }
        }
        return instance;
    }

    /**
     * One worker thread kept for the life of the instance. Each Tasks.await runs on it, so the
     * caller only waits on the FutureTask.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private volatile Info info = null;

    @VisibleForTesting
    public String fetchAppSetIdBlocking(@NonNull Context context) throws Exception, NoClassDefFoundError {
        AppSetIdClient client = AppSet.getClient(context);
        Task<AppSetIdInfo> appSetIdTask = client.getAppSetIdInfo();
        // Any exception from await, including its own 15-second timeout, reaches the caller
        // wrapped in an ExecutionException from get. If get's own 15-second wait runs out first,
        // it throws TimeoutException instead.
        FutureTask<AppSetIdInfo> callable = new FutureTask<>(() -> Tasks.await(appSetIdTask, 15, TimeUnit.SECONDS));
        executorService.submit(callable);
        AppSetIdInfo appSetIdInfo = callable.get(15, TimeUnit.SECONDS);
        // The id is returned as Play services gave it, with no null check.
        return appSetIdInfo.getId();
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
                // Double-checked under the lock so that concurrent first calls share one blocking
                // fetch.
                result = info;
                if (result == null) {
                    String googleId = fetchAppSetIdBlocking(context);
                    // If the fetch above throws, info stays null and the next call fetches again.
                    result = info = new IdInfo(googleId, false);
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
