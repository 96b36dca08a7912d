/*
 * Stand-in for Huawei's ads identifier (com.huawei.hms:ads-identifier) AdvertisingIdClient: the
 * OAID belongs to the device's HMS Core (package "com.huawei.hwid"), which must be installed, or
 * the call throws IOException as the real one does. The id is made once per install; the user's
 * limit-ad-tracking choice is a per-install setting, off unless the boolean "limit_ad_tracking" is
 * set in the SharedPreferences file "hms_ads_identifier_standin". While tracking is limited, the
 * id reads as zeros.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
    static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    private static final String PREFS = "hms_ads_identifier_standin";
    private static final String KEY_ID = "oaid";
    private static final String KEY_LIMIT = "limit_ad_tracking";
    private static final String LIMITED_ID = new UUID( 0L, 0L ).toString();

    private AdvertisingIdClient()
    {
    }

    public static Info getAdvertisingIdInfo( final Context context ) throws IOException
    {
        try
        {
            context.getPackageManager().getPackageInfo( HMS_CORE_PACKAGE, 0 );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            throw new IOException( "HMS Core is not installed" );
        }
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

        Info( final String id, final boolean limitAdTracking )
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
