/*
 * Stand-in for the AppsFlyer SDK's share.ShareInviteHelper: gives a LinkGenerator for an invite
 * link on the OneLink template that AppsFlyerLib.setAppInviteOneLink set.
 */
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

public final class ShareInviteHelper
{
    private ShareInviteHelper()
    {
    }

    public static LinkGenerator generateInviteUrl( final Context context )
    {
        return new LinkGenerator( context, AppsFlyerLib.getInstance().getAppInviteOneLink() );
    }
}
