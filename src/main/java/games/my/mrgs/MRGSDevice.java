/*
 * Abstract device facade behind a lazily created singleton: getInstance builds one DeviceImpl
 * under double-checked locking, and callers then use it for ids, screen, locale and network data.
 * Values that are fetched asynchronously come back through the nested callback interfaces or a
 * BiConsumer rather than as return values.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * The device as the SDK sees it: ids, hardware, locale and network.
 */
public abstract class MRGSDevice {

    /**
     * Volatile, so a thread that sees a non-null value outside the lock also sees a fully built
     * object; it is written only inside the lock.
     */
    private static volatile MRGSDevice instance;

    @NonNull
    public static MRGSDevice getInstance() {
        // Read once into a local, so the common path costs a single volatile read.
        MRGSDevice device = instance;
        if (device == null) {
            synchronized (MRGSDevice.class) {
                // Checked again under the lock because another thread may have set it after the
                // first check; without this, two DeviceImpl objects could be built.
                device = instance;
                if (device == null) {
                    device = new DeviceImpl();
                    instance = device;
                }
            }
        }
        return device;
    }

    /**
     * Receives the device dictionary of getSendDictionary.
     */
    public interface Callback {
        void callback(@NonNull MRGSMap deviceInfo);
    }

    /**
     * Receives the OpenUDID, or null when it can't be had.
     */
    public interface CallbackOpenUDID {
        void result(@Nullable String openUDID);
    }

    /**
     * Success carries an id that may be null; failure carries the exception instead.
     */
    public interface OnVendorIdCallback {
        void onSuccess(@Nullable String vendorId);

        void onFailure(@NonNull Exception e);
    }

    public interface AdvertisingIdCallback {
        void onSuccess(@Nullable String advertisingId);

        void onFailure(@NonNull Exception e);
    }

    public interface MRGSGoogleAccountListener {
        /**
         * The chosen account name, or null when none was chosen.
         */
        void onGoogleAccountReceived(@Nullable String accountName);
    }

    /**
     * Synchronous form returns the id or null; the two-argument overload reports it through
     * AdvertisingIdCallback instead.
     */
    @Nullable
    public abstract String getAdvertisingId();

    public abstract void getAdvertisingId(@NonNull Context context, @NonNull AdvertisingIdCallback callback);

    public abstract String getAndroidId();

    public abstract int getApplicationHeight();

    public abstract int getApplicationWidth();

    @NonNull
    public abstract String getBuildSerial();

    public abstract String getCarrier();

    public abstract String getCountry();

    /**
     * The consumer receives an MRGSGeoIpInfo and an MRGSError as its two arguments.
     */
    public abstract void getGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> consumer);

    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);

    public abstract String getHwMemoryMax();

    public abstract String getHwMemoryUse();

    @NonNull
    public abstract String getLanguage();

    public abstract String getMacAddressWiFi();

    public abstract String getMacAddressWiFiMD5();

    @NonNull
    public abstract String getModel();

    @NonNull
    public abstract String getName();

    public abstract void getOpenUDID(CallbackOpenUDID callback);

    @NonNull
    public abstract String getPlatform();

    /**
     * 0 not connected, 1 connected, 2 connected through Wi-Fi or Ethernet.
     */
    public abstract int getReachability();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract int getScreenHeight();

    public abstract float getScreenScaleDensity();

    public abstract int getScreenWidth();

    public abstract void getSendDictionary(@NonNull Callback callback);

    public abstract int getStatusBarHeight();

    @NonNull
    public abstract String getSystemName();

    @NonNull
    public abstract String getSystemVersion();

    /**
     * Offset from UTC as "+hhmm" or "-hhmm".
     */
    @NonNull
    public abstract String getTimeZone();

    public abstract void getVendorId(@NonNull Context context, @NonNull OnVendorIdCallback callback);

    public abstract boolean hasVendorId();

    public abstract boolean isAdvertisingIdSet();

    public abstract boolean isRooted();

    public abstract void openApplicationDetailsSettings(@NonNull Context context);

    public abstract void retrieveGoogleAdvertisingId(@NonNull AdvertisingIdCallback callback);
}
