package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Public face of the SDK. Start it once with service; getInstance gives the running service.
 */
public abstract class MRGService {

    private static volatile MRGService instance;

    /**
     * The process-wide service, created on first use. It exists before service() is called, but
     * isInitialized stays false until then.
     */
    @NonNull
    public static MRGService getInstance() {
        MRGService service = instance;
        if (service == null) {
            synchronized (MRGService.class) {
                service = instance;
                if (service == null) {
                    service = new MRGServiceImpl();
                    instance = service;
                }
            }
        }
        return service;
    }

    /**
     * The application context given to the SDK, or null before it has one.
     */
    @Nullable
    public static Context getAppContext() {
        return ((MRGServiceImpl) getInstance()).getContext();
    }

    /**
     * Starts the SDK with options given in code.
     */
    public static void service(@NonNull Context context,
                               @NonNull MRGServiceParams serviceParams,
                               @Nullable List<MRGSModuleParams> moduleSDKs,
                               @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGServiceImpl.service(context, serviceParams, moduleSDKs, serverDataDelegate);
    }

    /**
     * To be called from the host Activity's onActivityResult, so that screens the SDK opened get
     * their results.
     */
    public static void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        ((MRGServiceImpl) getInstance()).onActivityResultInternal(activity, requestCode, resultCode, data);
    }

    /**
     * Sends requests to this host instead of the default one; null returns to the default.
     */
    public abstract void setHost(@Nullable String host);

    public abstract void checkIntegration();

    public abstract void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> resultConsumer);

    @Nullable
    public abstract Activity getCurrentActivity();

    /**
     * Unix time in seconds as the server reports it.
     */
    public abstract int getServerTime();

    public abstract boolean isAppActive();

    public abstract boolean isCrashReportEnabled();

    public abstract boolean isDebuggable();

    public abstract boolean isInitialized();

    public abstract boolean isTestDevice();
}
