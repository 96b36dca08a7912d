/*
 * Collects diagnostics about how the SDK was set up and turns them into a text report with a pass
 * or fail status. A process-wide instance is filled in through small setters as initialization,
 * lifecycle, network and user events happen. Per-module DiagnosticInfo objects are created on
 * demand and contribute their own sections, settings and recommendations. checkIntegration works
 * only in debug mode. Until the server's integration-check request has completed, it registers a
 * CheckIntegrationDelegate and queues that request, and the delegate later stores the server
 * result and delivers the report; after that, the report is built and delivered at once.
 */
package games.my.mrgs.internal.integration;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the recorded state; getCheckIntegrationResult reads all of it, so the report reflects
 * whatever setters have run by that moment.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSIntegrationCheck
{
    /**
     * One DiagnosticInfo per class, created lazily by getDiagnosticInfo. A concurrent map, so it is
     * read and iterated without the lock while a module registers; module sections appear in no
     * fixed order.
     */
    @NonNull private final Map<Class<?>, DiagnosticInfo> mDiagnostics = new ConcurrentHashMap<>();

    /**
     * These lifecycle flags start false and are set to true only by their matching setters below;
     * nothing resets them.
     */
    private boolean mMrgsStartedInitialization;
    private boolean mMrgsInitialized;
    private boolean mInitializationMethodCalledMoreThanOnce;
    private boolean mOnStartCalled;
    private boolean mOnStopCalled;

    /**
     * Reported as bundleId and compared with the server's applicationId; stays empty until
     * setApplicationId is called.
     */
    private String mApplicationId = "";
    /**
     * Starts true and can only be cleared, by setSomeSdkWasNotInitialized; once false, the
     * recommendations list the SDK problems gathered by addProblems.
     */
    private boolean mAllExternalSdkInitialized = true;

    private boolean mAtLeastOneNetworkRequestCompleted;
    /**
     * Written by the delegate when the upload fails. Null or empty both mean no failure was
     * recorded, and a non-empty value makes the reported network success false even when the
     * success flag is set.
     */
    @Nullable String mNetworkRequestFailReason = "";
    boolean mNetworkRequestCompletedSuccessfully;
    /**
     * Set only by the delegate after a successful upload; while it is false, checkIntegration
     * keeps sending the request.
     */
    boolean mIntegrationCheckNetworkRequestCompleted;
    private boolean mUserAuthorizationSuccessful;

    @SuppressWarnings("NullableProblems")
    @Nullable CheckIntegrationResult mIntegrationResult;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile MRGSIntegrationCheck Instance;

    /**
     * Copy-on-write so recommendations can iterate over it while addProblems appends.
     */
    private final List<String> mInitialisationProblems = new CopyOnWriteArrayList<>();

    /**
     * Builds the full report. Recommendations are computed first because they also decide the
     * status; then the diagnostic section, the service params via their toString and the module
     * settings are framed between banner lines. Called from checkIntegration and from both
     * delegate callbacks.
     */
    @NonNull
    final MRGSIntegrationCheckResult getCheckIntegrationResult(@NonNull final MRGServiceParams params)
    {
        final Pair<MRGSIntegrationCheckResult.Status, String> result = getRecommendations();
        final String serviceDiagnostic = getIntegrationCheck();
        final String recommendations = result.second;
        final String serviceParams = String.valueOf(params);
        final String modulesParams = getModulesParams();

        final String checkResult = "checkIntegration" +
                "\n" +
                "---------------------------------------------------------------------------\n" +
                "---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n" +
                "---------------------------------------------------------------------------\n" +
                "MRGS integration check results: \n" + serviceDiagnostic + "\n\n" +
                "---------------------------------------------------------------------------\n" +
                "MRGS integration recommendations:\n" + recommendations +
                "---------------------------------------------------------------------------\n\n" +
                "MRGS settings: \n" +
                "\t" + serviceParams + "\n\n" +
                "MRGS external SDK settings: [\n" +
                "\t" + modulesParams + "\n" +
                "]" +
                "\n" +
                "---------------------------------------------------------------------------\n" +
                "---------------------- [MRGS INTEGRATION CHECK] ---------------------------" +
                "\n" +
                "---------------------------------------------------------------------------" +
                "\n";


        return IntegrationCheckResult.newInstance(result.first, checkResult);
    }

    /**
     * Returns the shared diagnostic object for a class, creating it by reflection from its name on
     * first use. The unlocked read serves the common case, and the second read under the class
     * lock keeps two threads from creating two objects. The class must extend DiagnosticInfo, or
     * the cast before put throws ClassCastException.
     */
    @NonNull
    public static <T> T getDiagnosticInfo(@NonNull Class<T> info)
    {
        final MRGSIntegrationCheck ic = getInstance();
        T value = (T) ic.mDiagnostics.get(info);
        if (value == null)
        {
            synchronized (MRGSIntegrationCheck.class)
            {
                value = (T) ic.mDiagnostics.get(info);
                if (value == null)
                {
                    value = (T) MRGSReflection.createDeclaredInstance(info.getName()).getOriginalInstance();
                    ic.mDiagnostics.put(info, (DiagnosticInfo) value);
                }
            }
        }

        return value;
    }

    /**
     * Lazily created singleton; uses the same class lock as getDiagnosticInfo.
     */
    @NonNull
    public static MRGSIntegrationCheck getInstance()
    {
        if (Instance == null)
        {
            synchronized (MRGSIntegrationCheck.class)
            {
                if (Instance == null)
                {
                    Instance = new MRGSIntegrationCheck();
                }
            }
        }
        return Instance;
    }

    /**
     * Formats the state as indented key: value lines grouped by section. The server section
     * appears only after a result was parsed, and each module adds its section when its text is
     * not empty.
     */
    private String getIntegrationCheck()
    {
        final StringBuilder builder = new StringBuilder();

        final String eol = "\n";
        final String tab = "\t";

        builder.append(eol).append("MRGService:");
        builder.append(eol).append(tab).append("versionName: ").append("6.17.2");
        builder.append(eol).append(tab).append("versionCode: ").append(11407);

        builder.append(eol).append("BaseSettings:");
        builder.append(eol).append(tab).append("appID: ").append(MRGSApplication.getInstance().getAppId());
        builder.append(eol).append(tab).append("appSecret: ").append(MRGSStringUtils.cutCredentials(MRGSApplication.getInstance().getAppSecret()));
        builder.append(eol).append(tab).append("isTestDevice: ").append(DeviceUtils.isTestDevice());
        // deviceID is printed only when an advertising id is known.
        if (!MRGSStringUtils.isEmpty(MRGSDevice.getInstance().getAdvertisingId()))
        {
            builder.append(eol).append(tab).append("deviceID: ").append(MRGSDevice.getInstance().getAdvertisingId());
        }
        builder.append(eol).append(tab).append("bundleId: ").append(mApplicationId);

        builder.append(eol).append("InitialisationProcess:");
        builder.append(eol).append(tab).append("mrgsStartedInitialization: ").append(mMrgsStartedInitialization);
        builder.append(eol).append(tab).append("mrgsInitialized: ").append(mMrgsInitialized);
        builder.append(eol).append(tab).append("initializationMethodCalledOnlyOnce: ").append(!mInitializationMethodCalledMoreThanOnce);
        builder.append(eol).append(tab).append("onStartCalled: ").append(mOnStartCalled);
        builder.append(eol).append(tab).append("onStopCalled: ").append(mOnStopCalled);
        builder.append(eol).append(tab).append("advertisingIdentifierCollected: ").append(DeviceUtils.hasAdvertisingId());
        builder.append(eol).append(tab).append("allExternalSDKStarted: ").append(mAllExternalSdkInitialized);

        builder.append(eol).append("Network:");
        // Example: with the success flag true and fail reason "timeout", false is printed; with
        // the success flag true and a reason that is empty or null, true is printed.
        final boolean failed = mNetworkRequestFailReason != null && mNetworkRequestFailReason.length() > 0;
        builder.append(eol).append(tab).append("networkRequestCompletedSuccessfully: ").append(!failed && mNetworkRequestCompletedSuccessfully);
        builder.append(eol).append(tab).append("atLeastOneNetworkRequestCompleted: ").append(mAtLeastOneNetworkRequestCompleted);
        builder.append(eol).append(tab).append("integrationCheckNetworkRequestCompleted: ").append(mIntegrationCheckNetworkRequestCompleted);
        builder.append(eol).append("Users:");
        builder.append(eol).append(tab).append("userAuthorizationSuccessful: ").append(mUserAuthorizationSuccessful);
        if (mIntegrationResult != null)
        {
            builder.append(eol).append("MRGSServerChecks:");
            builder.append(eol).append(tab).append("MRGSAppIdPlatformIsValid: ").append(mIntegrationResult != null && !mIntegrationResult.isInvalidPlatform());
            builder.append(eol).append(tab).append("PaymentsSecretAreUpToDate: ").append(mIntegrationResult != null && !mIntegrationResult.isEmptyPaymentsSecret());
            // True only when the server reported an empty invalid-payments string.
            builder.append(eol).append(tab).append("PaymentsSettingOnWebIsCorrect: ").append(mIntegrationResult != null && mIntegrationResult.getInvalidPaymentsSettings().length() == 0);
        }

        for (final DiagnosticInfo info : mDiagnostics.values())
        {
            final String message = info.getIntegrationResult();
            if (MRGSStringUtils.isNotEmpty(message))
            {
                builder.append(eol).append(message);
            }
        }

        return builder.toString();
    }

    /**
     * Joins the settings text of modules that have settings. Entries are separated by a comma, a
     * newline and a tab, so each one continues the tab the caller places before the first; two
     * modules A and B give A, newline, tab, B. With no modules at all it returns <empty>, but if
     * modules exist and none has settings the result is an empty string.
     */
    private String getModulesParams()
    {
        final Collection<DiagnosticInfo> diagnostics = mDiagnostics.values();
        String eol = "\n";
        String tab = "\t";
        String separator = ",";

        if (diagnostics.isEmpty())
        {
            return "<empty>";
        }

        final StringBuilder builder = new StringBuilder();
        for (final DiagnosticInfo info : diagnostics)
        {
            if (!info.hasSettings()) continue;

            if (builder.length() > 0)
            {
                builder.append(separator).append(eol).append(tab);
            }
            builder.append(info.getSettingsInfo());
        }
        return builder.toString();
    }

    /**
     * Returns the status and the recommendation text. A missing start or an unfinished
     * initialization returns FAILED at once and skips every later check. Otherwise each problem
     * appends a line, and the status is PASSED only when nothing was appended.
     */
    @NonNull
    private Pair<MRGSIntegrationCheckResult.Status, String> getRecommendations()
    {
        final StringBuilder builder = new StringBuilder();

        if (!mMrgsStartedInitialization)
        {
            builder.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, builder.toString());
        }

        if (!mMrgsInitialized)
        {
            builder.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, builder.toString());
        }

        // A test device alone adds a line, so it makes the status FAILED.
        final boolean testDevice = DeviceUtils.isTestDevice();
        if (testDevice)
        {
            builder.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
        }

        final String prefix = "Failed to connect to MRGS server. ";
        if (mInitializationMethodCalledMoreThanOnce)
        {
            builder.append("Initialization method called more than once - you should call init method only once\n");
        }

        // Network advice is nested: no completed request at all; the check request not yet
        // completed; or the check request completed but unsuccessful or with a recorded fail
        // reason. Example: both completion flags true, the success flag true and an empty fail
        // reason add nothing here.
        if (mAtLeastOneNetworkRequestCompleted)
        {
            if (mIntegrationCheckNetworkRequestCompleted)
            {
                if (!mNetworkRequestCompletedSuccessfully || MRGSStringUtils.isNotEmpty(mNetworkRequestFailReason))
                {
                    builder.append(prefix);

                    // A non-empty reason is quoted in the message; without one, the success flag
                    // was false and the cause is reported as unknown.
                    if (MRGSStringUtils.isNotEmpty(mNetworkRequestFailReason))
                        builder.append(String.format("Network failure reason: %s. Maybe, did you initialize MRGService with wrong appId or secret?\n", mNetworkRequestFailReason));
                    else
                        builder.append("Unknown reason. Please, contact us.\n");
                }
            }
            else
            {
                builder.append("No response-based network requests was completed to MRGS server. Just now we've added a special response-based request to server. Please, call this method later, to see, if networking is correct.\n");
            }
        }
        else
        {
            builder.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
        }

        if (!mUserAuthorizationSuccessful)
        {
            builder.append("User was not authorized! You MUST to authorize user by calling MRGSUsers#setUserId(<USER_ID>);.\n");
        }

        // Each module's recommendation text is appended as is, so any line break must come from
        // the module's own text.
        for (final DiagnosticInfo info : mDiagnostics.values())
        {
            builder.append(info.getRecommendations());
        }

        // Server checks run only once the check request completed and a result was parsed;
        // otherwise the request is treated as failed, which alone makes the status FAILED.
        if (mIntegrationCheckNetworkRequestCompleted && mIntegrationResult != null)
        {
            if (mIntegrationResult.isInvalidPlatform())
            {
                builder.append("MRGS appId is incorrect. Maybe you took it from IOS application.").append(" ").append("Please get valid appId from https://console.example. Learn more: https://console.example/Doc/ru/install/\n");
            }
            if (mIntegrationResult.isEmptyPaymentsSecret())
            {
                builder.append("Payments validation key was not added to https://console.example. We can't track payments without it. Please add a valid payments validation key in app settings at https://console.example. Learn more: https://console.example/Doc/ru/payments/environment-setting/#android\n");
            }
            if (MRGSStringUtils.isNotEmpty(mIntegrationResult.getInvalidPaymentsSettings()))
            {
                builder.append("Payments settings of application at console.example are incorrect: ").append(mIntegrationResult.getInvalidPaymentsSettings()).append("\n");
            }

            // A bundle mismatch is reported only when the server sent a non-empty applicationId.
            if (MRGSStringUtils.isNotEmpty(mIntegrationResult.getApplicationId())
                    && !mIntegrationResult.getApplicationId().equals(mApplicationId))
            {
                builder.append(String.format("BundleId doesn't match with MRGS console. Client has %s, but MRGS console has %s.", mApplicationId, mIntegrationResult.getApplicationId()));
                builder.append("\n");
            }
        }
        else
        {
            builder.append("Check integration request failed. Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
        }

        if (!mAllExternalSdkInitialized)
        {
            builder.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.").append("\n");
            if (!mInitialisationProblems.isEmpty())
            {
                builder.append("SDKs problems:").append("\n");
                for (String problem : mInitialisationProblems)
                {
                    builder.append("\t").append("- ").append(problem).append("\n");
                }
            }
        }

        // The status is fixed before the pass message is appended, because appending it makes the
        // builder non-empty.
        MRGSIntegrationCheckResult.Status status = builder.length() == 0 ? MRGSIntegrationCheckResult.Status.PASSED : MRGSIntegrationCheckResult.Status.FAILED;
        if (builder.length() == 0)
        {
            builder.append("All checks have passed correctly.\n");
        }
        return new Pair<>(status, builder.toString());
    }


    /**
     * Registering before queueing puts the delegate in place before the request can be sent and
     * answered.
     */
    private void loadIntegrationData(@NonNull final MRGServiceParams params, @NonNull final MRGSModulesManager manager, @Nullable final Consumer<MRGSIntegrationCheckResult> consumer)
    {
        final CheckIntegrationDelegate delegate = new CheckIntegrationDelegate(this, manager, params, consumer);
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate(CheckIntegrationRequest.ACTION, delegate);
        requestIntegrationData(params, manager);
    }

    /**
     * Builds the request for the params' platform and attaches the external SDK versions as the
     * sdks post param. It then lets the modules manager intercept the request and queues it in the
     * transfer manager's sending buffer.
     */
    private void requestIntegrationData(@NonNull final MRGServiceParams params, @NonNull final MRGSModulesManager manager)
    {
        final CheckIntegrationRequest request = CheckIntegrationRequest.createRequest(params.getPlatform().platformName);
        request.addPostParam("sdks", ExternalSDKVersionsInfo.getInstance().getExternalSdkVersions());
        manager.onInterceptRequest(request);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * A null problem is concatenated as the text null.
     */
    public synchronized void addProblems(@NonNull final String sdkName, @Nullable final String problem)
    {
        mInitialisationProblems.add(sdkName + ": " + problem);
    }

    /**
     * Outside debug mode this reports DISABLED and sends nothing. Otherwise the consumer is called
     * either right away or later by the delegate when the request answers.
     */
    public void checkIntegration(@NonNull final MRGServiceParams params, @NonNull final MRGSModulesManager manager, @Nullable final Consumer<MRGSIntegrationCheckResult> consumer)
    {
        if (!params.isDebuggable())
        {
            final String result = "checkIntegration failed. Please enable debug mode";
            Log.d("MRGService", result);
            if (consumer != null)
            {
                consumer.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.DISABLED, result));
            }
            return;
        }

        // Only a successful check upload sets this flag, so after failures each call sends the
        // request again.
        if (!mIntegrationCheckNetworkRequestCompleted)
        {
            loadIntegrationData(params, manager, consumer);
        }
        else
        {
            final MRGSIntegrationCheckResult result = getCheckIntegrationResult(params);
            MRGSLog.d(result.getCheckResult());
            if (consumer != null)
            {
                consumer.accept(result);
            }
        }
    }

    public void atLeastOneNetworkRequestCompleted()
    {
        mAtLeastOneNetworkRequestCompleted = true;
    }

    public void initializationMethodCalledMoreThanOnce()
    {
        mInitializationMethodCalledMoreThanOnce = true;
    }

    public void mrgsInitialized()
    {
        mMrgsInitialized = true;
    }

    public void mrgsStartedInitialization()
    {
        mMrgsStartedInitialization = true;
    }

    public void networkRequestCompletedSuccessfully()
    {
        mNetworkRequestCompletedSuccessfully = true;
    }

    public void onStartCalled()
    {
        mOnStartCalled = true;
    }

    public void onStopCalled()
    {
        mOnStopCalled = true;
    }

    public void setApplicationId(@NonNull final String applicationId)
    {
        mApplicationId = applicationId;
    }

    public void setNetworkRequestFailReason(@Nullable final String networkRequestFailReason)
    {
        mNetworkRequestFailReason = networkRequestFailReason;
    }

    public void setSomeSdkWasNotInitialized()
    {
        mAllExternalSdkInitialized = false;
    }

    public void userAuthorizationSuccessful()
    {
        mUserAuthorizationSuccessful = true;
    }
}
