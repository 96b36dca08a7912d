/*
 * Stand-in for the ironSource ad SDK's utilities class, which the MRGS SDK reads by reflection for
 * the ad SDK's version (ExternalSDKVersionsInfo).
 */
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    /** The version of the ad SDK API that the stand-in follows (the static API before 8.5). */
    private static final String VERSION = "8.4.0-stand-in";

    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return VERSION;
    }
}
