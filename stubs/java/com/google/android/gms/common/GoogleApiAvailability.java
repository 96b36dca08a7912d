/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base). Play services are
 * available when the Play services app (package "com.google.android.gms") is installed and enabled
 * on this device, as the package manager reports it: a device without it answers SERVICE_MISSING,
 * one where it is disabled answers SERVICE_DISABLED. The error dialog tells the user what is wrong
 * and, where the store can be opened, sends the user to the Play services page in the store.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability
{
    /** The package of the Play services app on a device. */
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability s_instance = new GoogleApiAvailability();

    private GoogleApiAvailability()
    {
    }

    public static GoogleApiAvailability getInstance()
    {
        return s_instance;
    }

    public int isGooglePlayServicesAvailable( final Context context )
    {
        final PackageInfo info;
        try
        {
            info = context.getPackageManager().getPackageInfo( PLAY_SERVICES_PACKAGE, 0 );
        }
        catch( PackageManager.NameNotFoundException ex )
        {
            return ConnectionResult.SERVICE_MISSING;
        }
        if( info.applicationInfo != null && !info.applicationInfo.enabled )
            return ConnectionResult.SERVICE_DISABLED;
        return ConnectionResult.SUCCESS;
    }

    /** The errors a user can mend: install, update or enable the Play services app. */
    public boolean isUserResolvableError( final int errorCode )
    {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * Null for SUCCESS. For a resolvable error the button opens the Play services page in the store
     * with startActivityForResult(requestCode), when some app on the device can open it.
     */
    public Dialog getErrorDialog( final Activity activity, final int errorCode, final int requestCode )
    {
        if( errorCode == ConnectionResult.SUCCESS )
            return null;

        final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setTitle( "Google Play services" );
        builder.setMessage( messageFor( errorCode ) );
        if( isUserResolvableError( errorCode ) )
        {
            builder.setPositiveButton( errorCode == ConnectionResult.SERVICE_DISABLED ? "Enable" : "Get it", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( final DialogInterface dialog, final int which )
                {
                    final Intent store = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + PLAY_SERVICES_PACKAGE ) );
                    if( store.resolveActivity( activity.getPackageManager() ) != null )
                        activity.startActivityForResult( store, requestCode );
                }
            } );
            builder.setNegativeButton( "Cancel", null );
        }
        else
            builder.setPositiveButton( "OK", null );
        return builder.create();
    }

    private static String messageFor( final int errorCode )
    {
        switch( errorCode )
        {
            case ConnectionResult.SERVICE_MISSING:
                return "This app needs Google Play services, which is not installed on this device.";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "This app needs a newer version of Google Play services.";
            case ConnectionResult.SERVICE_DISABLED:
                return "This app needs Google Play services, which is disabled on this device.";
            default:
                return "Google Play services cannot be used (error " + errorCode + ").";
        }
    }
}
