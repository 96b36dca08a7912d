/*
 * Stand-in for Play services' App Set API (play-services-appset): AppSet, AppSetIdClient and
 * AppSetIdInfo. The app set id belongs to the device's Play services: it is made once per install
 * and kept in the SharedPreferences file "appset_standin". Without Play services (missing or
 * disabled) the task fails with an ApiException, as the real client's does.
 */
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet
{
    private static final String PREFS = "appset_standin";
    private static final String KEY_ID = "app_set_id";

    private AppSet()
    {
    }

    public static AppSetIdClient getClient( final Context context )
    {
        final Context appContext = context.getApplicationContext();
        return () -> {
            final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( appContext );
            if( status != ConnectionResult.SUCCESS )
                return Tasks.forException( new ApiException( new Status( status, "Google Play services is not available" ) ) );
            return Tasks.forResult( new AppSetIdInfo( appSetId( appContext ) ) );
        };
    }

    private static synchronized String appSetId( final Context context )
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
