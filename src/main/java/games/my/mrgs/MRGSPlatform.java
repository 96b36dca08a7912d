package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Store platform the app is built for. It chooses the advertising and vendor id sources.
 */
public enum MRGSPlatform {
    ANDROID("android"),
    HUAWEI("huawei"),
    FACEBOOK_CLOUD("facebook_cloud");

    /**
     * Name used in MRGService.xml, in stored settings and in requests.
     */
    @NonNull
    public final String platformName;

    MRGSPlatform(@NonNull String platformName) {
        this.platformName = platformName;
    }

    /**
     * Matches platformName, ignoring case. Throws IllegalArgumentException for any other name.
     */
    @NonNull
    public static MRGSPlatform from(@Nullable String platformName) {
        for (MRGSPlatform platform : values()) {
            if (platform.platformName.equalsIgnoreCase(platformName)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown MRGS platform: " + platformName);
    }
}
