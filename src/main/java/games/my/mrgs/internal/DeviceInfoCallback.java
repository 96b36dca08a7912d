/*
 * Receives the open UDID and answers with one MRGSMap of device facts, read from DeviceImpl and
 * DeviceUtils, which it hands to the wrapped MRGSDevice.Callback. The map is built afresh on each
 * result call, so the callback gets a snapshot of the values at that moment. The open UDID is
 * stored as given, even when null.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.utils.DeviceUtils;

public final class DeviceInfoCallback implements MRGSDevice.CallbackOpenUDID {

    public final MRGSDevice.Callback callback;
    public final DeviceImpl device;

    public DeviceInfoCallback(@NonNull DeviceImpl device, @NonNull MRGSDevice.Callback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void result(@Nullable String openUDID) {
        final MRGSMap deviceInfo = new MRGSMap();
        deviceInfo.addObject("openUDID", openUDID);
        deviceInfo.addObject("udid", device.getDeviceIdOrUUID());
        // The advertising ID and vendor ID keys are added only when DeviceUtils reports that a
        // value exists. Consumers must treat these keys as optional rather than expect an empty
        // entry.
        if (DeviceUtils.hasAdvertisingId()) {
            deviceInfo.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());
        }
        if (DeviceUtils.hasVendorId()) {
            deviceInfo.addObject("identifierForVendor", DeviceUtils.getVendorId());
        }
        deviceInfo.addObject("language", device.getLanguage());
        deviceInfo.addObject("country", device.getCountry());
        deviceInfo.addObject("systemVersion", device.getSystemVersion());
        deviceInfo.addObject("name", device.getName());
        deviceInfo.addObject("model", device.getModel());
        // localizedModel repeats the model string, and screenScale is always the constant 1, not a
        // value read from the device.
        deviceInfo.addObject("localizedModel", device.getModel());
        deviceInfo.addObject("systemName", device.getSystemName());
        deviceInfo.addObject("memoryMax", device.getHwMemoryMax());
        deviceInfo.addObject("memoryUse", device.getHwMemoryUse());
        deviceInfo.addObject("screenWidth", device.getScreenWidth());
        deviceInfo.addObject("screenHeight", device.getScreenHeight());
        deviceInfo.addObject("applicationWidth", device.getApplicationWidth());
        deviceInfo.addObject("applicationHeight", device.getApplicationHeight());
        deviceInfo.addObject("screenScale", 1);
        deviceInfo.addObject("scaleDensity", device.getScreenScaleDensity());
        deviceInfo.addObject("screenDpiX", device.getScreenDpiX());
        deviceInfo.addObject("screenDpiY", device.getScreenDpiY());
        deviceInfo.addObject("currentTime", MRGS.timeUnix());
        deviceInfo.addObject("timeZone", device.getTimeZone());
        deviceInfo.addObject("platform", device.getPlatform());
        deviceInfo.addObject("reachability", device.getReachability());
        deviceInfo.addObject("carrier", device.getCarrier());
        // testDevice is present, as the integer 1, only on test devices. jailbreak is always
        // present, as the string "1" or "0" taken from isRooted.
        if(DeviceUtils.isTestDevice()) {
            deviceInfo.addObject("testDevice", 1);
        }
        deviceInfo.addObject("jailbreak", device.isRooted() ? "1" : "0");
        callback.callback(deviceInfo);
    }

}
