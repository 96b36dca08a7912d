/*
 * Drives SDK startup and runtime: the static service entry points check their inputs and hand off
 * to serviceInternal. serviceInternal runs once and sets up, in order, the stored context, file
 * logging, identifier providers, modules, a main-thread handler, the transfer managers, lifecycle
 * tracking and remote config, then marks the SDK initialized. Lifecycle callbacks (app start,
 * activity resume and pause, app stop) pass work on to the transfer managers, session tracking and
 * modules. Server replies come back through uploadFinished and uploadFailed, which route each
 * reply to delegates registered under its action name. uploadFinished also updates server time and
 * persisted tracking flags, and posts client data to the main-thread handler.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.IntegrationCheckResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Core entry point of MRGS SDK
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGServiceImpl extends MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Package of the vendor app whose string resources trackSource searches for a utm source,
     * using this app's package name as the resource name.
     */
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";

    /**
     * Put in Message.arg1 by uploadFinished so that the main-thread callback can tell server data
     * (1000) apart from promo banner data (1001).
     */
    private static final int HANDLER_TYPE_SERVER_DATA = 1000;
    private static final int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;

    /**
     * Holds the host given to setHost and is returned as-is by getHost.
     */
    private final HostImpl mHost = new HostImpl();

    /**
     * Stays null until serviceInternal creates the file logger, so uploadFinished checks it before
     * changing the sending flag.
     */
    @Nullable
    private MRGSLogger logger;
    /**
     * Null before initialization; getServerTime returns 0 in that state.
     */
    private ServerTimeManager serverTimeManager;
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();

    /**
     * Guarded by synchronizing on the list itself; registration ignores null and duplicate
     * listeners.
     */
    private final List<OnActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Delegates keyed by action name, for example "config" for the remote config. uploadFinished
     * and uploadFailed look up the list by the action of a reply; register and unregister
     * synchronize on this instance.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> transferManagerDelegates = new HashMap<>();

    /**
     * Application context set by serviceInternal or setAppContext; while it is null, checkReferrer
     * returns false.
     */
    private Context context;
    /**
     * Created on the main looper by initHandler during serviceInternal; null until then.
     */
    private Handler handler = null;

    /**
     * initCalled is set at the start of serviceInternal to block repeat calls, while isInitialized
     * becomes true only after setup has gone through to requesting a config update;
     * checkIntegration tests the latter.
     */
    private boolean initCalled = false;
    private boolean isInitialized = false;
    /**
     * Set from options by updateOptions; a server reply with isTest "1" can later turn it on, and
     * nothing in uploadFinished turns it off again.
     */
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;

    /**
     * When non-empty, trackSource uses this value instead of looking up the vendor app's resource.
     */
    private String utmSource = null;

    /**
     * Consumed by compareAndSet in recordAppStarted, so only the first start that is not reported
     * as new gets the clean-start metric in this process.
     */
    private final AtomicBoolean isCleanStart = new AtomicBoolean(true);

    /**
     * When null, serverInternal skips enabling MRGSServerData, and ServerData or PromoBanners
     * replies are logged as errors instead of being posted.
     */
    @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;

    // -----------------------------------------------------------------------
    //                           MRGS METHODS
    // -----------------------------------------------------------------------

    /**
     * Initialise SDK with xml config
     * @param context               Application or Activity context
     * @param appId                 your application ID
     * @param appSecret             your application secret
     * @param serverDataDelegate    delegates to receive client or promo banner data
     */
    public static void service(@NonNull Context context,
                               @NonNull String appId,
                               @NonNull String appSecret,
                               @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        // Fails fast on a missing context or an empty id or secret, before the XML config is read.
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        MRGSSettings settings = MRGSSettings.getDefault();
        // Fills the default settings from the XML asset, together with the given id and secret;
        // the options used below come from these settings.
        boolean xmlOK = settings.readXmlConfig(context, appId, appSecret);

        if (!xmlOK) {
            // A missing or unreadable XML config stops initialization here, so no state on the
            // singleton has been touched yet.
            throw new IllegalArgumentException(
                    "Couldn't read MRGService.xml config! \n" +
                            "Make sure you put your xml config in root assets folder or " +
                            "use MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate); " +
                            "to initialise MRGService through code. \n" +
                            "Learn more: https://sdk-docs.example/Doc/ru/install/android/#2-"
            );
        }

        // Uses the options parsed from XML with an empty module list; module settings then come
        // from the XML params read in serviceInternal.
        service(context, settings.getOptions(), Collections.emptyList(), serverDataDelegate);
    }

    /**
     * Initialise SDK with configuration given in code
     * @param context               Application or Activity context
     * @param serviceParams         MRGS service parameters {@link MRGServiceParams}
     * @param moduleSDKs            List of modules configuration {@link MRGSModuleParams}
     * @param serverDataDelegate    delegates to receive client or promo banner data
     */
    public static synchronized void service(@NonNull Context context,
                                            @NonNull MRGServiceParams serviceParams,
                                            @Nullable List<MRGSModuleParams> moduleSDKs,
                                            @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(serviceParams, "MRGServiceParams cannot be null");

        // Depends on the MRGService singleton being this class; the cast fails otherwise.
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.serviceInternal(context, serviceParams, moduleSDKs, serverDataDelegate);
    }

    private synchronized void serviceInternal(
            @NonNull Context context,
            @NonNull MRGServiceParams serviceParams,
            @Nullable List<MRGSModuleParams> moduleSDKs,
            @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {

        // Because the method is synchronized, concurrent calls queue up, and each call after the
        // first only warns and reports to the integration check without changing any state.
        if (initCalled) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
            return;
        }

        // Set before any setup step, so if a later step throws, initCalled stays true and further
        // calls still return early.
        initCalled = true;

        CoreDiagnostic coreDiagnostic = SelfDiagnostics.core;
        coreDiagnostic.onCoreInitializationCalled();

        // Start time for the timing log written at the end of initialization.
        long start = System.currentTimeMillis();

        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().setApplicationId(context.getPackageName());
        MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();

        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.17.2", 11407));

        // Only the application context is kept, so an Activity passed in is not retained past its
        // lifetime.
        this.context = context.getApplicationContext();

        this.serverDataDelegate = serverDataDelegate;
        // The file logger is created first and handed to MRGSLogImpl, so later log calls during
        // setup can reach it.
        this.logger = MRGSFileLogger.newInstance(context);
        this.serverTimeManager = ServerTimeManager.getInstance(context);

        MRGSLogImpl.getInstance().setLogger(logger);

        MRGSApplicationImpl mrgsApplication = (MRGSApplicationImpl) MRGSApplication.getInstance();
        mrgsApplication.setAppId(serviceParams.getAppId());
        mrgsApplication.setAppSecret(serviceParams.getAppSecret());

        MRGSSettings settings = MRGSSettings.getDefault();

        // Save initial options and service call configuration
        settings.setOptions(serviceParams.copy());
        settings.setExtSdkOptions(moduleSDKs);

        // Settings are saved with a copy of the params and the module list before the modules are
        // created from them.
        settings.saveSettings(this.context);

        // Copies debug, crash report, test device and utm source flags into fields before
        // trackSource reads utmSource.
        updateOptions(serviceParams);

        MRGSPlatform platform = serviceParams.getPlatform();
        boolean isAnonymizationEnabled = serviceParams.isUserAnonymizationEnabled();
        // The anonymization flag is set globally before the advertising, vendor and OpenUDID
        // providers are set up with the same platform and flag.
        DeviceUtils.isAnonymizationEnabled = isAnonymizationEnabled;

        AdvertisingIdClientWrapper.init(platform, isAnonymizationEnabled);
        VendorIdClientWrapper.init(platform, isAnonymizationEnabled);
        OpenUDID.getInstance().setPlatform(platform);
        OpenUDID.getInstance().setAnonymizationEnabled(isAnonymizationEnabled);

        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> externalModuleSDKParams = settings.getExtSdkOptions();
        Map<String, JSONObject> xmlParams = settings.getXmlParams();
        // Modules get the saved options plus both the module params given in code and the params
        // read from XML.
        moduleManager.initModules(this, settings.getOptions(), externalModuleSDKParams, xmlParams);

        // The handler must exist before the transfer managers start, because uploadFinished posts
        // server and promo banner data through it.
        initHandler();

        MRGSCrashReports.subscribe(Thread.currentThread());

        MRGSLog.d("initialization MRGService!");

        // May throw RuntimeException on a version mismatch, which aborts setup before the transfer
        // managers start and leaves isInitialized false.
        checkMRGServiceDependencies();

        // Both transfer managers report replies back to this instance through uploadFinished and
        // uploadFailed.
        MRGSTransferManager.run(logger, this);
        TransferManager.run(this);

        // Runs after updateOptions, so a utm source given in the options takes priority over the
        // vendor app lookup.
        trackSource(context);

        if (serverDataDelegate != null) {
            MRGSServerData.getInstance().enable();
        }

        subscribeOnLifecycle();

        RemoteConfigImpl config = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        // Mob tracking is marked enabled only when the module manager provides a bridge.
        config.setMobTrackingEnabled(getMobTrackingBridge() != null);
        // Registered as the update listener so that onConfigUpdated forwards each new config to
        // the modules.
        config.addOnUpdateConfigListener(this);

        // Lets replies whose action is "config" reach the remote config through
        // callUploadFinishedOnDelegates before the update is requested.
        registerTransferManagerDelegate("config", config);

        config.updateConfig();

        // Set once the config update has been requested, not when it completes.
        isInitialized = true;
        MRGSIntegrationCheck.getInstance().mrgsInitialized();

        coreDiagnostic.onCoreInitializationFinished();

        // Automatic purchase tracking starts here only when the options enable it and no billing
        // module is loaded.
        if (settings.getOptions().isAutomaticPaymentTracking()
                && !moduleManager.doesModuleExists(MRGSModules.BILLING.moduleName)) {
            InAppPurchaseTracker tracker = InAppPurchaseTracker.getInstance();
            tracker.initializeBillingWrapper(context);
        }
        long finish = System.currentTimeMillis() - start;
        MRGSLog.d("[TIMING] MRGS.service() took " + finish + " ms");
    }

    /**
     * For each listed dependency class found on the classpath, reads its static FRAMEWORK_VERSION
     * by reflection. A null or matching version moves on to the next class, and an absent class is
     * skipped.
     */
    private void checkMRGServiceDependencies() {
        String frameworkVersion;
        for (String name : DependencyNames.CLASS_NAMES) {
            // we should check is client had MRGServiceDependency in class path
            if (MRGSReflection.isClassExists(name)) {

                try {
                    frameworkVersion = (String) MRGSReflection.getStaticField(name, "FRAMEWORK_VERSION");
                    MRGSLog.vp("MRGSDependenciesChecker checking " + name + " has version: "
                            + frameworkVersion + " Framework version: " + "6.17.2");

                    // version isn't exists = all ok, otherwise it has to be equal
                    if (frameworkVersion == null || frameworkVersion.equals("6.17.2")) {
                        continue;
                    }
                } catch (Exception e) {
                    MRGSLog.error("Error comparing MRGService version", e);
                }

                // Reached both when the version differs and when reading the field threw, so a
                // failed reflection also ends initialization.
                throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
            }
        }
    }

    private void initHandler() {
        MessageHandlerCallback callback = new MessageHandlerCallback(this);
        // Bound to the main looper, so the server data and promo banner messages posted from
        // uploadFinished are handled on the main thread.
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    /**
     * Resumes both transfer managers, starts a session, notifies the modules, and then records the
     * start metric in the background so the calling thread is not held up.
     */
    void onApplicationStarted(@NonNull Activity activity) {
        MRGSLog.d("App is starting");

        SelfDiagnostics.core.onAppStartCalled();

        MRGSLog.d(String.format("MRGService#onApplicationStarted called: %s", activity.getClass().getName()));

        MRGSIntegrationCheck.getInstance().onStartCalled();

        final long start = System.currentTimeMillis();

        MRGSTransferManager.onResume();
        TransferManager.onResume();

        MRGSApplicationImpl app = (MRGSApplicationImpl) MRGSApplication.getInstance();
        app.startSession();

        moduleManager.onAppStart(activity);

        MRGSThreadUtil.invokeInBackground(() -> recordAppStarted(app));

        final long finish = System.currentTimeMillis() - start;
        MRGSLog.d("[TIMING] MRGService#onApplicationStarted took " + finish + "ms");
    }

    // Runs on a background thread
    private void recordAppStarted(MRGSApplicationImpl mrgsApp) {
        // registerApplication returning true selects metric code 1. Otherwise the first start in
        // this process selects 3 and later ones select 2. A start reported as new leaves
        // isCleanStart true, so the next non-new start still counts as clean.
        if (mrgsApp.registerApplication()) {
            // app is new
            MRGSMetrics.addMetric(-1, 1, 0, 1);
        } else {
            if (isCleanStart.compareAndSet(true, false)) {
                // clean app start
                MRGSMetrics.addMetric(-1, 1, 0, 3);
            } else {
                MRGSMetrics.addMetric(-1, 1, 0, 2);
            }
        }
    }

    /**
     * Set the application context
     *
     * @param context the application context
     */
    public static void setAppContext(Context context) {
        // A null context is logged and ignored, leaving any stored context unchanged.
        if (context == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

        // An Application is stored directly, and any other context is swapped for its application
        // context. A later serviceInternal call overwrites this value.
        if (context instanceof Application) {
            service.context = context;
        } else {
            service.context = context.getApplicationContext();
        }
    }

    private void subscribeOnLifecycle() {
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        LifecycleWatcher watcher = LifecycleWatcher.getInstance();
        // Registers a LifecycleListener bound to this instance as the watcher's listener.
        watcher.setOnLifecycleListener(new LifecycleListener(this));
    }

    private void trackSource(Context context) {
        final String key = "MRGSIsSourceSent";
        // The persisted MRGSIsSourceSent flag is set only by uploadFinished after an OK Tracking
        // reply to a VENDOR request; once set, the source is never sent again.
        boolean isSourceSent = MRGS.getUserDefaults(key, false);
        if (isSourceSent) {
            // we sent utm_source earlier. Do not try to do it again.
            return;
        }

        String source = null;
        if (MRGSStringUtils.isNotEmpty(utmSource)) {
            source = utmSource;
        } else {
            try {
                // Looks up a string resource named after this app's package in the vendor app. For
                // example, a package name of com.example.game looks for a string named
                // com.example.game.
                Context vendorContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME, Context.CONTEXT_RESTRICTED);
                String packName = context.getPackageName();
                int resId = vendorContext.getResources().getIdentifier(packName, "string", vendorContext.getPackageName());
                // getIdentifier returns 0 when no such resource exists, so source stays null.
                if (resId > 0) {
                    source = vendorContext.getResources().getString(resId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MRGSLog.d(String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME));
            }
        }

        // With a null or empty source nothing is queued and the sent flag stays unset, so the
        // lookup runs again on the next initialization.
        if (source != null && source.length() > 0) {
            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap("action", "Tracking"));
            request.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", source)));
            // The VENDOR flag is read back from SENDING_PARAMS in uploadFinished to tell this
            // request apart from referrer Tracking requests that share the same action.
            request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE).addObject("VENDOR", Boolean.TRUE));

            MRGSTransferManager.addToSendingBuffer(request);
            // save source value but do not set as sended
            MRGS.setUserDefaults("MRGSUtmSource", source);
            // send vendor tracking event
            MRGSBroadcastReceiver.onVendorReceive(context, source);
        }
    }

    private void updateOptions(@NonNull MRGServiceParams options) {
        MRGSLog.function();

        isDebuggable = options.isDebuggable();
        isCrashReportEnabled = options.isCrashReportEnabled();
        isTestDevice = options.isTestDevice();

        utmSource = options.getUtmSource();

        // Reflection errors are thrown only in debuggable builds.
        MRGSReflection.THROW_EXCEPTIONS = isDebuggable;
    }

    /**
     * Check mrgs integration in the app without a result callback
     */
    @Override
    public void checkIntegration() {
        // Runs the same check with no callback, so the result is not reported to the caller.
        checkIntegration(null);
    }

    /**
     * Returns false when no context is set, no referral params are stored, or the _mrgs_removed
     * marker is present. Otherwise it queues an immediate Tracking request with all params and
     * returns true.
     */
    public boolean checkReferrer() {
        if (context != null) {
            Map<String, String> vars = MRGSBroadcastReceiver.retrieveReferralParams();
            MRGSMap referralParams = new MRGSMap();
            referralParams.putAll(vars);
            if (referralParams.size() > 0) {
                if (referralParams.containsKey("_mrgs_removed")) {
                    return false;
                }

                MRGSMap request = new MRGSMap();
                request.put("GET", new MRGSMap("action", "Tracking"));
                request.put("POST", new MRGSMap("tracking", referralParams));
                request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));

                MRGSTransferManager.addToSendingBuffer(request);
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getAppsFlyerId() {
        return moduleManager.getAppsFlyerId(context);
    }

    @Nullable
    public AppsFlyerProvider getAppsFlyerProvider() {
        return moduleManager.getAppsFlyerProvider();
    }

    @Override
    @Nullable
    public Activity getCurrentActivity() {
        LifecycleWatcher watcher = LifecycleWatcher.getInstance();
        return watcher.getCurrentActivity();
    }

    @Nullable
    public MobTrackingBridge getMobTrackingBridge() {
        return moduleManager.getMobTrackingBridge();
    }

    @Override
    public int getServerTime() {
        // Returns 0 before initialization; the long server time is cast to int.
        return (serverTimeManager != null) ? (int) serverTimeManager.getServerTime() : 0;
    }

    @Override
    public boolean isAppActive() {
        LifecycleWatcher watcher = LifecycleWatcher.getInstance();
        return watcher.isApplicationActive();
    }

    /**
     * Each cookie value is keyed by its index as a string, so ["a","b"] becomes {"0":"a","1":"b"}.
     * The request is marked to send now and as secure, and an empty array still sends an empty
     * cookie map.
     */
    public void mmCookieSendInertanl(String[] cookie) {
        MRGSMap cookieDic = new MRGSMap();
        for (int index = 0; index < cookie.length; index++) {
            String value = cookie[index];
            cookieDic.addObject("" + index, value);
        }
        MRGSMap postParamsDic = new MRGSMap();
        postParamsDic.put("GET", new MRGSMap("action", "mmCookieSend"));
        postParamsDic.put("POST", new MRGSMap("cookie", cookieDic));

        MRGSMap sendingDict = new MRGSMap();
        sendingDict.put("SEND_NOW", Boolean.TRUE);
        sendingDict.put("SECURE", Boolean.TRUE);

        postParamsDic.put("SENDING_PARAMS", sendingDict);

        MRGSTransferManager.addToSendingBuffer(postParamsDic);
    }

    /**
     * Dispatches an activity result to the registered result listeners
     *
     * @param activity Source activity, which ends when it get result
     * @param requestCode The request code for business logic
     * @param resultCode The result code
     * @param data The intent
     */
    public void onActivityResultInternal(Activity activity, int requestCode, int resultCode, Intent data) {
        // Needs a non-null activity because its component name is read for the log line.
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
            activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
        synchronized (resultListeners) {
            // Iterates over a copy, so a listener can unregister itself during the callback. The
            // list lock is held for the whole dispatch.
            for (OnActivityResultListener listener : new ArrayList<>(resultListeners)) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public void onAdLoaded(double value, @NonNull String currency, @NonNull String identifier) {
        moduleManager.onAdLoaded(value, currency, identifier);
    }

    public void onAdOpen(@NonNull String adUnitIdentifier) {
        moduleManager.onAdOpen(adUnitIdentifier);
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        moduleManager.onConfigUpdated(config);
    }

    public void onNotificationClicked(@NonNull MRGSMap notificationData) {
        moduleManager.onNotificationClick(notificationData);
    }

    void onActivityPaused(@NonNull Activity activity) {
        MRGSLog.d(String.format("MRGService#onActivityPaused called: %s", activity.getClass().getName()));
        final long start = System.currentTimeMillis();
        // Tracks pending purchases before the modules are told to stop.
        InAppPurchaseTracker.getInstance().trackPurchasesIfAvailable(activity);
        moduleManager.onStop(activity);
        final long finish = System.currentTimeMillis() - start;
        MRGSLog.d("[TIMING] MRGService#onActivityPaused took " + finish + "ms");
    }

    void onActivityResumed(@NonNull Activity activity) {
        SelfDiagnostics.core.onActivityResumeCalled();
        MRGSLog.d(String.format("MRGService#onActivityResumed called: %s", activity.getClass().getName()));
        final long start = System.currentTimeMillis();
        moduleManager.onStart(activity);
        final long finish = System.currentTimeMillis() - start;
        MRGSLog.d("[TIMING] MRGService#onActivityResumed took " + finish + "ms");
    }

    /**
     * Runs roughly in reverse of onApplicationStarted: updates memory use, ends the session,
     * notifies the modules and pauses the transfer managers last.
     */
    void onApplicationStopped(@NonNull Activity activity) {
        MRGSLog.d("App is closing");
        MRGSLog.d(String.format(
            "MRGService#onApplicationStopped called: %s",
            activity.getClass().getName()
        ));

        MRGSIntegrationCheck.getInstance().onStopCalled();

        final long start = System.currentTimeMillis();
        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
        device.updateHwMemoryUse();

        MRGSApplicationImpl app = (MRGSApplicationImpl) MRGSApplication.getInstance();
        app.endSession();

        moduleManager.onAppStop(activity);

        MRGSTransferManager.onPause();
        TransferManager.onPause();

        final long finish = System.currentTimeMillis() - start;
        MRGSLog.d("[TIMING] MRGService#onApplicationStopped took " + finish + "ms");
    }

    public void registerResultListener(OnActivityResultListener l) {
        synchronized (resultListeners) {
            // Null listeners and ones already present are ignored.
            if (l != null && !resultListeners.contains(l)) {
                resultListeners.add(l);
            }
        }
    }

    public synchronized void registerTransferManagerDelegate(String moduleName, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(moduleName);

        // Creates the list on first use for a name; putting it back each time keeps the map in
        // step.
        if (delegates == null) delegates = new LinkedList<>();

        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }

        transferManagerDelegates.put(moduleName, delegates);
    }

    public void setCustomerUserId(@NonNull String identifier) {
        moduleManager.onSetCustomerUserId(identifier);
    }

    @Override
    public void setHost(@Nullable String host) {
        mHost.setHost(host);
    }

    public void unregisterResultListener(OnActivityResultListener l) {
        synchronized (resultListeners) {
            resultListeners.remove(l);
        }
    }

    public synchronized void unregisterTransferManagerDelegate(String moduleName, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(moduleName);

        // Lists are not removed when they become empty.
        if (delegates == null) return;

        delegates.remove(delegate);
    }

    // -----------------------------------------------------------------------
    //                      MRGSTransferManagerDelegate
    // -----------------------------------------------------------------------
    @Override
    public void uploadFailed(MRGSMap loadParams, String error, MRGSMap response) {
        // Unlike uploadFinished, which routes by the reply's action, this routes by the request's
        // action at params.GET.action; a missing level stops after the first log.
        MRGSLog.error("uploadFailed error = " + error);
        if (loadParams == null) {
            return;
        }

        MRGSMap params = (MRGSMap) loadParams.valueForKey("params");
        if (params == null) {
            return;
        }

        MRGSMap getParams = (MRGSMap) params.valueForKey("GET");
        if (getParams == null) {
            return;
        }

        String action = (String) getParams.valueForKey("action");
        MRGSLog.error("action = " + action + " uploadFailed error = " + error);

        callUploadFailedOnDelegates(loadParams, error, response, action);
    }

    private void callUploadFailedOnDelegates(MRGSMap loadParams, String error, MRGSMap response, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates == null) {
            return;
        }

        // A copy is iterated so a delegate can unregister during the callback.
        for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : new ArrayList<>(delegates)) {
            delegate.uploadFailed(loadParams, error, response);
        }
    }

    private void callUploadFinishedOnDelegates(String loadData, MRGSMap loadParams, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates == null) {
            return;
        }

        for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : new ArrayList<>(delegates)) {
            delegate.uploadFinished(loadData, loadParams);
        }
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap loadParams) {
        MRGSLog.function();
        MRGSLog.d("loadData = " + loadData);

        // Replies that are not JSON objects, or that have no action, are dropped before any
        // delegate is called.
        MRGSMap dict = MRGSJson.mapWithString(loadData);
        if (dict == null || dict.valueForKey("action") == null) {
            return;
        }

        // An isTest value of "1" turns debuggable on and enables log sending; any other value
        // disables log sending but leaves debuggable as it was.
        if (dict.containsKey("isTest")) {
            String value = (String) dict.get("isTest");
            isDebuggable = isDebuggable || ("1".equals(value));
            if (logger != null) {
                logger.setSendingEnabled("1".equals(value));
            }
        }

        String action = dict.valueForKey("action").toString();
        // Delegates for the action see the reply before server time and tracking flags are
        // updated.
        callUploadFinishedOnDelegates(loadData, loadParams, action);

        if (dict.containsKey("currentTime")) {
            // Store the time reported by the server
            long time = Long.parseLong(dict.valueForKey("currentTime").toString());
            // Keeps the server's clock value so that getServerTime can report it.
            serverTimeManager.setServerTime(time);
        }

        if (action.equals("Tracking") && dict.containsKey("response")) {
            // An OK Tracking reply clears the stored referral params and marks the referrer
            // checked; the source is marked sent only if the request carried the VENDOR flag.
            if (dict.get("response").equals("OK")) {
                MRGSBroadcastReceiver.removeReferralParams();
                MRGS.setUserDefaults("MRGSIsRefferChecked", true);
                Object sendingFlag = loadParams.getFromPath("SENDING_PARAMS", "VENDOR");
                if (sendingFlag != null && (Boolean) sendingFlag) {
                    MRGS.setUserDefaults("MRGSIsSourceSent", true);
                }
            }
        }

        Object errorText = dict.valueForKey("errorText");
        // A reply that carries errorText is only logged, and no server data or promo banner is
        // posted.
        if (errorText != null) {
            String textStr = errorText.toString();
            MRGSLog.d("action = " + action);
            MRGSLog.d("errorText = " + textStr);
        } else {
            // The client map under response is posted to the main-thread handler with type 1000; a
            // missing response or client map posts nothing.
            if (action.equals("ServerData")) {
                MRGSMap responseData = (MRGSMap) dict.valueForKey("response");
                if (responseData != null) {
                    MRGSMap clientData = (MRGSMap) responseData.valueForKey("client");

                    if (serverDataDelegate != null) {
                        if (clientData != null) {
                            Message msg = new Message();
                            msg.arg1 = HANDLER_TYPE_SERVER_DATA;
                            msg.obj = clientData;

                            handler.sendMessage(msg);
                        }
                    } else {
                        // Logged only when a response was present but no delegate was given at
                        // initialization.
                        MRGSLog.error("_loadDelegate is null");
                    }
                }

            } else if (action.equals("PromoBanners")) {
                if (serverDataDelegate != null) {
                    MRGSMap responseData = (MRGSMap) dict.valueForKey("response");
                    MRGSMap clientData = responseData != null ? (MRGSMap) responseData.valueForKey("client") : null;

                    if (clientData != null) {
                        Message msg = new Message();
                        msg.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                        msg.obj = clientData;

                        handler.sendMessage(msg);
                    }
                } else {
                    MRGSLog.error("_loadDelegate is null");
                }
            }
        }
    }

    @Override
    public void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> resultConsumer) {
        // Before initialization the callback gets a FAILED result at once, on the calling thread.
        if (!isInitialized) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (resultConsumer != null) {
                resultConsumer.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised"));
            }
            return;
        }

        MRGSSettings settings = MRGSSettings.getDefault();
        MRGServiceParams options = settings.getOptions();
        // Checks against the options saved during serviceInternal together with the loaded
        // modules.
        MRGSIntegrationCheck.getInstance().checkIntegration(options, moduleManager, resultConsumer);
    }

    // -----------------------------------------------------------------------
    //                              Getters
    // -----------------------------------------------------------------------
    public Context getContext() {
         // Null until serviceInternal or setAppContext has run.
         return context;
    }

    @NonNull
    public MRGSHost getHost() {
        return mHost;
    }

    @Override
    public boolean isCrashReportEnabled() { return isCrashReportEnabled; }

    @Override
    public boolean isDebuggable() {
        // Can be true because of a server isTest reply even when the options set it false.
        return isDebuggable;
    }

    @Override
    public boolean isInitialized() {
        // True only after serviceInternal has completed its setup steps.
        return isInitialized;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }
}
