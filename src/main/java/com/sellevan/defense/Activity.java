/*
 * Registers a VideoAdPlatformExtension with the shared extension list in a static initializer.
 * This adds it once, when the class is loaded. The class also returns fixed strings for the keys
 * GPActivity requests through overridable getters.
 */
package com.sellevan.defense;

import com.sellevan.common.GPActivity;
import com.sellevan.common.VideoAdPlatformExtension;

public class Activity extends GPActivity
{
    static
    {
        com.jalsatix.Activity.registerPlatformExtension( new VideoAdPlatformExtension( "YOUR_VIDEO_AD_APP_KEY" ) );
    }

    @Override
    public String get_MRGS_appId()
    {
        return "YOUR_MRGS_APP_ID";
    }
    @Override
    public String get_MRGS_appSecret()
    {
        return "YOUR_MRGS_APP_SECRET";
    }
    @Override
    public String get_Flurry_appKey()
    {
        return "";
    }
    @Override
    public String get_AppsFlyer_devKey()
    {
        return "YOUR_APPSFLYER_DEV_KEY";
    }
}
