package games.my.mrgs.internal.utils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The device ids that requests carry. With user anonymization on, the advertising and vendor id
 * clients never have an id (MRGServiceImpl sets them up so), and the Android id is left out here.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class DeviceUtils {

    /**
     * Longest wait of getDeviceIdBlocking.
     */
    private static final long DEVICE_ID_TIMEOUT_S = 30;

    /**
     * Set from the service params at the SDK's start.
     */
    public static volatile boolean isAnonymizationEnabled = false;

    private DeviceUtils() {
    }

    public static boolean hasAdvertisingId() {
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    @Nullable
    public static String getAdvertisingId() {
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    public static boolean hasVendorId() {
        return VendorIdClientWrapper.getClient().hasId();
    }

    @Nullable
    public static String getVendorId() {
        return VendorIdClientWrapper.getClient().getId();
    }

    public static boolean hasAndroidId() {
        return MRGSStringUtils.isNotEmpty(getAndroidId());
    }

    /**
     * Null with anonymization on.
     */
    @Nullable
    public static String getAndroidId() {
        return isAnonymizationEnabled ? null : MRGSDevice.getInstance().getAndroidId();
    }

    public static boolean isTestDevice() {
        return MRGService.getInstance().isTestDevice();
    }

    /**
     * The OpenUDID, waiting up to DEVICE_ID_TIMEOUT_S for it to be resolved; null when it does not
     * come in time. On the main thread it does not wait (the result would be delivered there) and
     * gives only an id that is already known.
     */
    @WorkerThread
    @Nullable
    public static String getDeviceIdBlocking() {
        final AtomicReference<String> result = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            result.set(openUDID);
            latch.countDown();
        });
        if (!MRGSThreadUtil.isMainThread()) {
            try {
                latch.await(DEVICE_ID_TIMEOUT_S, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result.get();
    }
}
