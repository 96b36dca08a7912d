/*
 * Stand-in for Huawei's open device API (com.huawei.hms:opendevice) OpenDevice and
 * OpenDeviceClient: the ODID, an id of the device that is the same for one developer's apps. It
 * belongs to HMS Core (package "com.huawei.hwid"): without it the task fails. The id is made once
 * per install and kept in the SharedPreferences file "hms_opendevice_standin".
 */
package com.huawei.hms.opendevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.UUID;

public final class OpenDevice
{
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    private static final String PREFS = "hms_opendevice_standin";
    private static final String KEY_ID = "odid";

    private OpenDevice()
    {
    }

    public static OpenDeviceClient getOpenDeviceClient( final Context context )
    {
        final Context appContext = context.getApplicationContext();
        return () -> {
            try
            {
                appContext.getPackageManager().getPackageInfo( HMS_CORE_PACKAGE, 0 );
            }
            catch( PackageManager.NameNotFoundException e )
            {
                return Task.completed( null, new IllegalStateException( "HMS Core is not installed" ) );
            }
            return Task.completed( new OdidResult( odid( appContext ) ), null );
        };
    }

    private static synchronized String odid( final Context context )
    {
        final SharedPreferences prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
        String id = prefs.getString( KEY_ID, null );
        if( id == null )
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString( KEY_ID, id ).apply();
        }
        return id;
    }
}
