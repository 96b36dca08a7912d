/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): the older static
 * form of GoogleApiAvailability.getErrorDialog, which it calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public final class GooglePlayServicesUtil
{
    private GooglePlayServicesUtil()
    {
    }

    public static Dialog getErrorDialog( final int errorCode, final Activity activity, final int requestCode )
    {
        return GoogleApiAvailability.getInstance().getErrorDialog( activity, errorCode, requestCode );
    }
}
