/*
 * Resolves and caches one device identifier for the library and hands it to a callback.
 * retrieveOpenUDID answers from the in-memory value, or queues resolveOpenUDID on a single-thread
 * executor. That method tries, in order, stored preferences, a shared service in another app, the
 * advertising id, the vendor id and finally a generated device id. An accepted value is kept in
 * openUDID and written back through OpenUdidStorage. Both id client wrappers must be initialized
 * before the advertising step, otherwise the callback receives null.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OpenUDID {
    private static final String TAG = "OpenUDID";
    private static final String FACEBOOK_ID_KEY = "fbid";
    /**
     * Base wait before a timed-out getInfo is retried; tryRetrieveInfo multiplies it by the
     * attempt number.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    /**
     * Retries allowed after the first timed-out attempt, so one client gets at most four getInfo
     * calls.
     */
    private static final int MAX_TRIES = 3;

    @Nullable
    private static OpenUDID instance = null;

    /**
     * Running every resolution on one thread makes requests queue. A later request finds the
     * openUDID set by the earlier one and returns at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OpenUdidStorage storage;
    @Nullable
    private MRGSPlatform platform;
    /**
     * Volatile, so a value written on the executor thread is seen by retrieveOpenUDID on any
     * caller thread.
     */
    private volatile String openUDID;
    boolean isAnonymizationEnabled = false;

    @VisibleForTesting
    public OpenUDID(@NonNull OpenUdidStorage storage) {
        this.storage = storage;
    }

    private OpenUDID() {
        storage = new OpenUdidStorage();
    }

    public static void acceptDelegatedResult(Consumer<String> consumer, String udid) {
        consumer.accept(udid);
    }

    /**
     * Runs the resolution directly on the calling thread and bypasses the executor.
     */
    public static void invokeRetrieveOpenUDIDInternal(OpenUDID inst, Consumer<String> consumer, boolean mainThread, Context context) {
        inst.resolveOpenUDID(consumer, mainThread, context);
    }

    /**
     * A request made from the main thread gets its callback posted back to the UI thread.
     * Otherwise the callback runs on the thread doing the resolution.
     */
    private void delegateResult(@NonNull Consumer<String> consumer, @Nullable String result, boolean waitResult) {
        if (waitResult) {
            MRGSThreadUtil.invokeInUiThread(() -> consumer.accept(result));
            return;
        }

        consumer.accept(result);
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        // Created once as a random UUID under the "fbid" user default and reused on every later
        // call.
        String deviceId = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            MRGS.setUserDefaults(FACEBOOK_ID_KEY, deviceId);
        }

        return deviceId;
    }

    @Nullable
    private String generateDrmDeviceId() {
        MediaDrm mediaDrm = null;
        try {
            // The fixed UUID names the DRM scheme to open. If the device can't open it the
            // constructor throws, and the method logs and returns null.
            UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
            mediaDrm = new MediaDrm(uuid);
            // nameUUIDFromBytes hashes the device-unique DRM bytes into a name-based UUID, so the
            // same bytes always yield the same string.
            return UUID
                    .nameUUIDFromBytes(mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID))
                    .toString();
        } catch (Exception e) {
            MRGSLog.error("Couldn't generate device id with MediaDrm, cause: " + e);
        } finally {
            if (mediaDrm != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    mediaDrm.release();
                } else {
                    mediaDrm.release();
                }
            }
        }

        return null;
    }

    @NonNull
    private String getAndroidId(@NonNull Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null maps to an empty string, which then fails the length check in
        // generateDeviceIdDefault.
        return androidId == null ? "" : androidId;
    }

    @NonNull
    public static OpenUDID getInstance() {
        // Same double-checked lazy creation as the id client wrappers: the re-check under the lock
        // keeps a single instance.
        OpenUDID od = instance;
        if (od == null) {
            synchronized (OpenUDID.class) {
                od = instance;
                if (od == null) {
                    od = new OpenUDID();
                    instance = od;
                }
            }
        }

        return od;
    }

    private void resolveOpenUDID(Consumer<String> odCallback, boolean isMainThread, Context context) {
        // Taken by a request that was queued before an earlier resolution finished.
        if (openUDID != null) {
            delegateResult(odCallback, openUDID, isMainThread);
            return;
        }

        // RESTORE ID FROM STORAGE

        SharedPreferences preferences = MRGSSharedPreferences.newInstance("open_udid_cache");
        @Nullable
        String finalUDID = preferences.getString("openUdid", null);
        if (finalUDID == null) {
            // A value found only under this second key is copied to the "openUdid" key, so later
            // lookups find it there.
            finalUDID = preferences.getString("", null);
            if (finalUDID != null) {
                storage.saveOpenUdid(finalUDID);
            }
        }
        // Stored values listed in IdClient.INVALID_IDS are ignored, and resolution continues as if
        // nothing were stored.
        if (finalUDID != null && !IdClient.INVALID_IDS.contains(finalUDID)) {
            openUDID = finalUDID;
            MRGSLog.d(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
            delegateResult(odCallback, openUDID, isMainThread);

            return;
        }

        // RESTORE ID FROM APPLICATION

        try {
            // Any failure here, including a missing class, is caught. Resolution then falls
            // through to the id clients, and so does an empty answer from the service.
            MRGSOpenUdidClient client = MRGSOpenUdidClient.getClient(context);
            if (client.isServiceAvailable()) {
                finalUDID = client.getOpenUDIDBlocking();
                if (MRGSStringUtils.isNotEmpty(finalUDID)) {
                    MRGSLog.d(TAG + "#retrieveOpenUDID, got UDID from another application");
                    openUDID = finalUDID;
                    storage.saveOpenUdid(openUDID);
                    delegateResult(odCallback, openUDID, isMainThread);

                    return;
                }
            } else {
                MRGSLog.d(TAG + "#retrieveOpenUDID, shared udid service is not available.");
            }
        } catch (Throwable e) {
            MRGSLog.d(TAG + "#retrieveOpenUDID, get shared udid failed, cause: " + e);
        }

        // ID CLIENTS MUST BE INITIALIZED

        if (!AdvertisingIdClientWrapper.isInitialized() || !VendorIdClientWrapper.isInitialized()) {
            MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
            delegateResult(odCallback, null, isMainThread);

            return;
        }

        // RESTORE ID FROM ADVERTISING ID

        IdClient aidWrapper = AdvertisingIdClientWrapper.getClient();

        // A null or empty result, or one in INVALID_IDS, moves on to the next source. When the
        // wrapper was initialized with anonymization, its NoneIdClient info has no id, so this
        // step always falls through.
        finalUDID = tryRetrieveInfo(context, aidWrapper, 0);
        if (MRGSStringUtils.isNotEmpty(finalUDID) && !IdClient.INVALID_IDS.contains(finalUDID)) {
            openUDID = finalUDID;
            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
            storage.saveOpenUdid(openUDID);
            delegateResult(odCallback, openUDID, isMainThread);

            return;
        }

        // RESTORE ID FROM VENDOR ID

        IdClient vidWrapper = VendorIdClientWrapper.getClient();

        // The vendor id is checked the same way as the advertising id, and any rejection falls
        // through to generation.
        finalUDID = tryRetrieveInfo(context, vidWrapper, 0);
        if (MRGSStringUtils.isNotEmpty(finalUDID) && !IdClient.INVALID_IDS.contains(finalUDID)) {
            openUDID = finalUDID;
            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
            storage.saveOpenUdid(openUDID);
            delegateResult(odCallback, openUDID, isMainThread);

            return;
        }

        // Last resort: generateDeviceId never returns null, so the callback always gets a value
        // here.
        openUDID = generateDeviceId(context);
        storage.saveOpenUdid(openUDID);
        MRGSLog.d(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
        delegateResult(odCallback, openUDID, isMainThread);
    }

    private void retrieveOpenUDIDInternal(@NonNull Context context, @NonNull Consumer<String> odCallback) {
        // The thread is captured before hand-off, because inside the executor task it would always
        // be the worker thread.
        boolean isMainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> resolveOpenUDID(odCallback, isMainThread, context));
    }

    public void setAnonymizationEnabled(boolean isAnonymizationEnabled) {
        this.isAnonymizationEnabled = isAnonymizationEnabled;
    }

    public void setPlatform(@Nullable MRGSPlatform platform) {
        this.platform = platform;
    }

    @VisibleForTesting
    public void setUDID(@Nullable String openUDID) {
        this.openUDID = openUDID;
    }

    @NonNull
    @VisibleForTesting
    public String generateDeviceId(@NonNull Context context) {
        // Only FACEBOOK_CLOUD uses its own stored id; a null platform or any other platform takes
        // the default path.
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        }

        return generateDeviceIdDefault(context);
    }

    @NonNull
    public String generateDeviceIdDefault(@NonNull Context context) {
        // A previously generated id is reused unchanged, which keeps the result stable across
        // calls.
        String deviceId = MRGS.getUserDefaults("OpenUdid", null);
        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            return deviceId;
        }

        if (!isAnonymizationEnabled) {
            String androidId = getAndroidId(context);
            // One specific Android ID value is rejected, and so is any ID shorter than 15
            // characters. For example, the empty string returned for a null ID fails the length
            // check.
            if (!androidId.equals("9774d56d682e549c") && androidId.length() >= 15) {
                deviceId = androidId;
            }
        }

        // Under anonymization the Android ID step is skipped, so this DRM attempt becomes the
        // first source tried.
        if (MRGSStringUtils.isEmpty(deviceId)) {
            deviceId = generateDrmDeviceId();
        }

        if (MRGSStringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }

        // The id is saved whatever its source, so the next call returns at the early check above.
        MRGS.setUserDefaults("OpenUdid", deviceId);

        return deviceId;
    }

    @AnyThread
    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> odCallback) {
        // When the id is already resolved, the callback runs synchronously on the caller's thread,
        // unlike the queued path.
        if (openUDID != null) {
            odCallback.accept(openUDID);
            return;
        }

        retrieveOpenUDIDInternal(context, odCallback);
    }

    @Nullable
    @VisibleForTesting
    public String tryRetrieveInfo(@NonNull Context context, @NonNull IdClient client, int invocationCount) {
        String clientName = client.getClass().getSimpleName();
        try {
            // Only a TimeoutException is retried; every other failure returns null after logging.
            IdClient.Info info = client.getInfo(context);
            return info.getId();
        } catch (TimeoutException e) {
            // Each retry waits longer: for invocation counts 0, 1 and 2 the waits are 3 s, 6 s and
            // 9 s. A fourth timeout, at count 3, fails the check, so the method gives up after
            // about 18 s of waiting.
            if (MAX_TRIES > invocationCount) {
                // RETRY_DELAY is already in milliseconds
                MRGSThreadUtil.sleepSilently(RETRY_DELAY * (invocationCount + 1));
                return tryRetrieveInfo(context, client, invocationCount + 1);
            }

            MRGSLog.error(clientName + " Couldn't retrieve id, because of timeout", e);
        } catch (Exception e) {
            MRGSLog.error(clientName + " Couldn't retrieve id", e);
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(clientName + " don't have dependencies", e);
        }
        return null;
    }
}
