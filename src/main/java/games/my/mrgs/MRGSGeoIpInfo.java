package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Where the SDK's server places the device by the address it is reached from
 * (MRGSDevice.getGeoIpInfo).
 */
public final class MRGSGeoIpInfo {

    @NonNull
    private final String ipAddress;
    @NonNull
    private final String countryCode;

    public MRGSGeoIpInfo(@NonNull String ipAddress, @NonNull String countryCode) {
        this.ipAddress = ipAddress;
        this.countryCode = countryCode;
    }

    /**
     * The address the server saw the device at.
     */
    @NonNull
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * ISO 3166 country code of that address, e.g. "DE"; empty when the server can't place it.
     */
    @NonNull
    public String getCountryCode() {
        return countryCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGeoIpInfo{ipAddress='" + ipAddress + "', countryCode='" + countryCode + "'}";
    }
}
