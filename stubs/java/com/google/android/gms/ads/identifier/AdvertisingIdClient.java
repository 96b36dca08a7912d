/*
 * Stand-in for Play services' AdvertisingIdClient (play-services-ads-identifier). The advertising
 * id belongs to the device's Play services: it is made once per install, and the user's
 * limit-ad-tracking choice is a per-install setting, off unless the boolean "limit_ad_tracking" is
 * set in the SharedPreferences file "ads_identifier_standin" (as a user turning it on in the
 * device's settings). While tracking is limited, the id reads as zeros. Without Play services it
 * throws as the real client does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String PREFS = "ads_identifier_standin";
    private static final String KEY_ID = "ad_id";
    private static final String KEY_LIMIT = "limit_ad_tracking";
    private static final String LIMITED_ID = new UUID( 0L, 0L ).toString();

    private AdvertisingIdClient()
    {
    }

    public static Info getAdvertisingIdInfo( final Context context ) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context );
        if( status == ConnectionResult.SERVICE_DISABLED )
            throw new GooglePlayServicesRepairableException( status, "Google Play services is disabled",
                    new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts( "package", "com.google.android.gms", null ) ) );
        if( status != ConnectionResult.SUCCESS )
            throw new GooglePlayServicesNotAvailableException( status );

        synchronized( AdvertisingIdClient.class )
        {
            final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences( PREFS, Context.MODE_PRIVATE );
            String id = prefs.getString( KEY_ID, null );
            if( id == null )
            {
                id = UUID.randomUUID().toString();
                prefs.edit().putString( KEY_ID, id ).apply();
            }
            final boolean limited = prefs.getBoolean( KEY_LIMIT, false );
            return new Info( limited ? LIMITED_ID : id, limited );
        }
    }

    public static final class Info
    {
        private final String m_id;
        private final boolean m_limit_ad_tracking;

        private Info( final String id, final boolean limitAdTracking )
        {
            m_id = id;
            m_limit_ad_tracking = limitAdTracking;
        }

        public String getId()
        {
            return m_id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return m_limit_ad_tracking;
        }
    }
}
