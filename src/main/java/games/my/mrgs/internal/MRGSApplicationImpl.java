/*
 * Tracks the host app's identity, session timing and first-registration record, and starts share
 * dialogs. Identity getters read the package manager once and cache the result, and getDictionary
 * builds the metadata map from them. startSession and endSession keep running time totals in user
 * defaults; endSession also queues an exit packet with the transfer manager. The registration
 * record is an archived map kept encoded under one user-defaults key, written by
 * registerApplication and read by getInstallTime and isEffectiveRegistration. share validates its
 * input, marks a dialog as running and hands both result paths to one adapter.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSApplicationImpl extends MRGSApplication {

    /**
     * User-defaults key for the encoded registration record; the bundle, login and register keys
     * below name fields inside that record.
     */
    @NonNull
    private static final String serviceAppKey = "MRGServiceApplication";

    @NonNull
    private static final String bundleIdentifierKey = "applicationBundleIdentifier";

    @NonNull
    private static final String loginTimeKey = "applicationLoginTime";

    @NonNull
    private static final String registerTimeKey = "applicationRegisterTime";

    /**
     * Keys for the stored running totals of session time in seconds: overall, and for the current
     * day.
     */
    @NonNull
    private static final String allSessionKey = "allSessionKey";

    @NonNull
    private static final String todaySessionKey = "todaySessionKey";

    /**
     * Flag set once isEffectiveRegistration has returned true, so it returns true at most once per
     * install.
     */
    @NonNull
    private static final String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";

    /**
     * Stores the MRGS.day() value of the last daily reset, so a change of day can be detected.
     */
    @NonNull
    private static final String currentDayKey = "currentDayKey";


    /**
     * Empty until startSession generates the first id.
     */
    @NonNull
    private String sessionId = "";

    /**
     * Unix seconds when the current session started, or when dateChange last reset it.
     */
    private int _currentSession = 0;
    private boolean markedAsUpdated = false;
    private long updateDate = 0;
    private int _allSessions = 0;
    /**
     * Starts at 0, so the first startSession always sees at least five minutes away and makes a
     * new session id.
     */
    private int _logoutTime = 0;

    @Nullable
    private String applicationLabel;
    @Nullable
    private String packageName;
    @Nullable
    private String applicationVersionName;
    @Nullable
    private String applicationVersionCode;
    @Nullable
    private String appId;
    @Nullable
    private String appSecret;

    /**
     * Volatile because share reads and sets it, and callbacks may run on other threads.
     */
    volatile boolean isShareDialogRunning = false;

    private void generateNewSessionId() {
        sessionId = MRGS.generateUniqueIdNew();
        MRGSLog.d("generateNewSessionId: " + getSessionId());
    }

    @NonNull
    final MRGSMap getSendDictionary() {
        MRGSMap dict = getDictionary();
        dict.remove("applicationVersion");
        dict.remove("applicationBuild");
        return dict;
    }

    /**
     * Double-checked: the cheap outer test avoids locking, and the inner test stops two threads
     * from both folding the elapsed time into the total.
     */
    public void dateChange() {
        if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
            synchronized (this) {
                if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
                    // Elapsed time since session start; e.g. started at 1000 and now 4600 gives
                    // 3600, which is added to the stored total.
                    float session = MRGS.timeUnix() - _currentSession;

                    // A span over one day or a negative span, such as after a clock change, counts
                    // as 0 rather than corrupting the total.
                    if (session > 86400 || session < 0) {
                        session = 0;
                    }

                    _allSessions = MRGS.getUserDefaults(allSessionKey, 0) + (int) session;
                    // Restarting the session clock keeps endSession from counting the time already
                    // added here a second time.
                    _currentSession = MRGS.timeUnix();
                    MRGS.setUserDefaults(todaySessionKey, 0);
                    MRGS.setUserDefaults(allSessionKey, _allSessions);
                    MRGS.setUserDefaults(currentDayKey, MRGS.day());
                }
            }
        }
    }

    /**
     * Unlike dateChange, the elapsed span is not clamped, and it is added to both the overall and
     * today's totals.
     */
    public void endSession() {
        int timeUnix = MRGS.timeUnix();
        int session = timeUnix - _currentSession;
        // Saved so the next startSession can decide whether to keep the session id.
        _logoutTime = timeUnix;
        _allSessions = MRGS.getUserDefaults(allSessionKey, 0) + session;
        int todaySession = MRGS.getUserDefaults(todaySessionKey, 0) + session;
        MRGS.setUserDefaults(allSessionKey, _allSessions);
        MRGS.setUserDefaults(todaySessionKey, todaySession);

        MRGSMap packet = new MRGSMap();

        MRGSMap get = new MRGSMap("action", "applicationExit");

        MRGSMap post = new MRGSMap();
        post.addObject("session", session);
        post.addObject("allSession", _allSessions);
        post.addObject("todaySession", todaySession);
        post.addObject("application", getSendDictionary());

        packet.put("GET", get);
        packet.put("POST", post);

        // The packet pairs a GET map holding the action with a POST map of timings and app
        // metadata.
        MRGSTransferManager.addToSendingBuffer(packet);
    }

    @Nullable
    @Override
    public String getApplicationBuild() {
        // Cached after the first success; when the package lookup fails the field stays null, so
        // the next call tries again.
        if (applicationVersionCode == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        applicationVersionCode = "" + pm
                                .getPackageInfo(context.getPackageName(), 0).versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                applicationVersionCode = null;
            } catch (Throwable e) {
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }
        return applicationVersionCode;
    }

    @Override
    @NonNull
    public String getApplicationBundleName() {
        // The label is cached only once non-empty; with no context yet, "" is returned without
        // caching, so a later call can retry.
        if (MRGSStringUtils.isNotEmpty(applicationLabel)) {
            return applicationLabel;
        }

        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return "";
        }

        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                applicationLabel = pm.getApplicationLabel(pm.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA)).toString();
            }
        } catch (Throwable e) {
            MRGSLog.error("Exception on getApplicationBundleName - " + e.getMessage(), e);
        }

        if (applicationLabel != null) {
            return applicationLabel;
        }

        return "";
    }

    @Nullable
    @Override
    public String getApplicationVersion() {

        // Same lazy, retry-on-failure caching as getApplicationBuild, but for the version name.
        if (applicationVersionName == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    String packageName = context.getPackageName();
                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        applicationVersionName = pm.getPackageInfo(packageName, 0).versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                applicationVersionName = null;
            } catch (Throwable e) {
                MRGSLog.error("Exception on getApplicationVersion - " + e.getMessage(), e);
            }
        }
        return applicationVersionName;
    }

    @Override
    @NonNull
    public MRGSMap getDictionary() {
        MRGSMap result = new MRGSMap();
        // Each getter call here fills its cache field, and the field is then read directly, so
        // calling the getter first is required.
        if (getPackageName() != null) {
            result.put("applicationBundleIdentifier", packageName);
        }

        String applicationName = getApplicationBundleName();
        if (MRGSStringUtils.isNotEmpty(applicationName)) {
            result.put("applicationBundleName", applicationName);
            result.put("applicationBundleDisplayName", applicationName);
        }

        if (getApplicationVersion() != null) {
            result.put("applicationVersion", applicationVersionName);
        }

        if (getApplicationBuild() != null) {
            result.put("applicationBuild", applicationVersionCode);
        }

        // The key appears only after markAsUpdated; updateDate is 0 when no date was given.
        if (markedAsUpdated) {
            result.put("updated", updateDate);
        }

        return result;
    }

    @Override
    public long getInstallTime() {
        // If nothing is stored, the record cannot be decoded, or it has no register time, a
        // NullPointerException results and is caught to return -1.
        String application = MRGS.getUserDefaults(serviceAppKey, null);
        try {
            MRGSMap mrgsDictionary = loadAppInfo(application);
            // Stored time is in seconds and is returned in milliseconds; e.g. 1000 becomes
            // 1000000.
            return (int) mrgsDictionary.get(registerTimeKey) * 1000L;
        } catch (NullPointerException e) {
            return -1;
        }
    }

    @Override
    public int getLauncherIconId(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();

        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

            return info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Nullable
    @Override
    public String getPackageName() {
        // A failure such as a missing context is logged and leaves the field null, so later calls
        // retry.
        if (packageName == null) {
            try {
                packageName = MRGService.getAppContext().getPackageName();
            } catch (Throwable e) {
                MRGSLog.error("getPackageName", e);
            }

        }
        return packageName;
    }

    /**
     * Stored total plus the time of the running session; e.g. 500 stored and 120 seconds since
     * start gives 620.
     */
    public int getTotalSessionTime() {
        int allSession = MRGS.getUserDefaults(allSessionKey, 0);
        int curSession = MRGS.timeUnix() - _currentSession;
        return allSession + curSession;
    }

    /**
     * True only when the last login falls between one and eight days after registration and the
     * flag has not been set yet.
     */
    public boolean isEffectiveRegistration() {
        String application = MRGS.getUserDefaults(serviceAppKey, null);
        MRGSMap mrgsDictionary = application != null ? loadAppInfo(application) : null;
        if (mrgsDictionary == null) {
            return false;
        }
        boolean alreadyGiven = MRGS.getUserDefaults(effectiveRegAlreadyGiven, false);
        if (alreadyGiven) {
            return false;
        }
        int lastLoginTime = (int) mrgsDictionary.get(loginTimeKey);
        int registerTime = (int) mrgsDictionary.get(registerTimeKey);

        // With registerTime 0 the window is 86400 to 691200; a last login at 100000 is inside it
        // and returns true.
        int effectiveRegFrom = registerTime + 60 * 60 * 24;
        int effectiveRegTo = registerTime + 60 * 60 * 24 * 8;

        boolean result = effectiveRegFrom <= lastLoginTime && lastLoginTime <= effectiveRegTo;
        if (result) {
            // The flag makes every later call return false, even if the login time is still inside
            // the window.
            MRGS.setUserDefaults(effectiveRegAlreadyGiven, true);
        }
        return result;

    }

    @Override
    public void markAsUpdated(@Nullable Date upgradeDate) {
        markedAsUpdated = true;

        if (upgradeDate != null) {
            // Converted from milliseconds to Unix seconds to match the other time values.
            updateDate = upgradeDate.getTime() / 1000;
        } else {
            updateDate = 0;
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both create a record; returns true only when no
     * record was stored before.
     */
    public synchronized boolean registerApplication() {
        int currentTime = MRGS.timeUnix();
        String application = MRGS.getUserDefaults(serviceAppKey, null);
        if (application != null) {
            // An existing record only gets its login time refreshed; if it cannot be decoded it is
            // left as is and false is still returned.
            MRGSMap mrgsDictionary = loadAppInfo(application);
            if (mrgsDictionary != null) {
                mrgsDictionary.addObject(loginTimeKey, currentTime);
                saveAppInfo(mrgsDictionary);
            }
            return false;
        }
        MRGSMap mrgsDictionary = new MRGSMap();
        // A new record gets the same time as both its register and login time.
        mrgsDictionary.addObject(bundleIdentifierKey, getPackageName());
        mrgsDictionary.addObject(registerTimeKey, currentTime);
        mrgsDictionary.addObject(loginTimeKey, currentTime);
        saveAppInfo(mrgsDictionary);
        return true;
    }

    @Override
    public void share(@NonNull final Context context,
                      @NonNull final MRGSShareOptions options) {
        share(context, options, null);
    }

    /**
     * Resets today's total on a new day, then asks the device for its data; SessionStartCallback
     * receives it along with whether this is a first launch.
     */
    public void startSession() {
        CoreDiagnostic core = SelfDiagnostics.core;
        core.onApplicationRunCalled();

        _currentSession = MRGS.timeUnix();

        // A new session id is generated after at least five minutes away
        if (_currentSession - _logoutTime >= 5 * 60) {
            generateNewSessionId();
        }
        if (MRGS.getUserDefaults(currentDayKey, 0) != MRGS.day()) {
            MRGS.setUserDefaults(todaySessionKey, 0);
            MRGS.setUserDefaults(currentDayKey, MRGS.day());
        }
        core.onApplicationRunWithDeviceIdCalled();
        // getInstallTime returns -1 when no registration record exists, which marks a first
        // launch.
        boolean firstLaunch = getInstallTime() <= 0;
        SessionStartCallback callback = new SessionStartCallback(this, firstLaunch);
        MRGSDevice.getInstance().getSendDictionary(callback);
    }

    @Override
    public void share(@NonNull final Context context,
                      @NonNull final MRGSShareOptions options,
                      @Nullable final BiConsumer<MRGSShareResult, MRGSError> callback) {

        // The guards run in order, and each failure reports NOT_SHARED with its own error code (-1
        // running, -2 empty options, -3 files without a FileProvider) on the UI thread.
        MRGSLog.function();
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(options, "MRGSShareOptions cannot be null.");

        if (isShareDialogRunning) {
            MRGSLog.d("MRGSApplication#share failed, cause: Share dialog is running.");
            if (callback != null) {
                ShareResultImpl result = new ShareResultImpl(
                        MRGSShareResult.Status.NOT_SHARED, null
                );

                MRGSError mrgsError = new MRGSError(-1, "Share dialog is running.");

                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, mrgsError));
            }

            return;
        } else if (ShareUtils.isShareConfigEmpty(options)) {
            MRGSLog.d("MRGSApplication#share failed, cause: MRGSShareOptions doesn't have any data.");
            if (callback != null) {
                ShareResultImpl result = new ShareResultImpl(
                        MRGSShareResult.Status.NOT_SHARED, null
                );
                MRGSError mrgsError = new MRGSError(-2, "MRGSShareOptions doesn't have any data.");
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, mrgsError));
            }

            return;
        } else if (options.getFiles().size() > 0 && ShareUtils.getFileProviderAuthority(context) == null) {
            MRGSLog.d("MRGSApplication#share failed, cause: Couldn't find FileProvider.");
            if (callback != null) {
                ShareResultImpl result = new ShareResultImpl(
                        MRGSShareResult.Status.NOT_SHARED, null
                );
                MRGSError mrgsError = new MRGSError(-3, "Couldn't find FileProvider in manifest.");
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, mrgsError));
            }

            return;
        }

        // Set before the dialog starts so a second call made meanwhile is refused by the first
        // guard.
        isShareDialogRunning = true;
        final ShareCallbackAdapter adapter = new ShareCallbackAdapter(
                this, callback
        );
        // From API 22 the share broadcast receiver also reports to the same adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            MRGSShareBroadcastReceiver.shareResultListener = adapter;
        }

        ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                MRGSShareResult.Status status;

                // From API 22 a result that is not OK means NOT_SHARED; on older versions it is
                // only UNKNOWN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    status = resultCode == Activity.RESULT_OK
                            ? MRGSShareResult.Status.SHARED
                            : MRGSShareResult.Status.NOT_SHARED;
                } else {
                    status = resultCode == Activity.RESULT_OK
                            ? MRGSShareResult.Status.SHARED
                            : MRGSShareResult.Status.UNKNOWN;
                }
                adapter.accept(new ShareResultImpl(status, null), null);
            }
        };

        MRGSShareActivityProxy.start(context, options, resultReceiver);
    }

    /**
     * Reverses saveAppInfo: Base64-decode, then MRGS.decode with the bytes of a string from
     * MRGSDefine, then unarchive; anything that is not an MRGSMap gives null.
     */
    @Nullable
    private MRGSMap loadAppInfo(@NonNull String application) {

        byte[] decode = Base64.decode(application, Base64.DEFAULT);
        byte[] decodeData = MRGS.decode(decode, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object object = MRGSArchive.unarchiveObjectWithData(decodeData);
        if (object instanceof MRGSMap) {
            return (MRGSMap) object;
        }
        return null;
    }

    /**
     * Archives the map, encodes it with the same byte string that loadAppInfo uses, and stores it
     * as Base64 under serviceAppKey, replacing any earlier record.
     */
    private void saveAppInfo(@NonNull MRGSMap info) {

        MRGSArchive archive = MRGSArchive.archiveWithObject(info);
        final byte[] encodeData = MRGS.encode(archive.encodeObject(), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        String encodedObject = Base64.encodeToString(encodeData, Base64.DEFAULT);
        MRGS.setUserDefaults(serviceAppKey, encodedObject);

    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    public void setAppId(@NonNull String appId) {
        this.appId = appId;
    }

    public void setAppSecret(@NonNull String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public String getAppId() {
        return appId == null ? "" : appId;
    }

    @NonNull
    @Override
    public String getAppSecret() {
        return appSecret == null ? "" : appSecret;
    }
}
