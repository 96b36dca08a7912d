/*
 * Answers the "PNGetToken" request with a JSON status string for the push token, which it reads
 * through SBFirebaseMessangingService. When no token is cached yet the reply is "pending", and the
 * token arrives later as an asynchronous "PNGetToken" response sent by send_token.
 */
package com.jalsatix;

import com.GHL.Log;

import org.json.JSONObject;

public class FirebasePNPlatformExtension extends PlatformExtension
{
    final static String TAG = "PN";

    /**
     * Errors while building or sending the JSON are only logged, so in that case the native side
     * gets no follow-up to its earlier "pending".
     */
    static public void send_token( final String token )
    {
        try
        {
            final JSONObject json = new JSONObject();

            json.put( "status", "success" );
            json.put( "token", token );

            nativeResponse( "PNGetToken", json.toString() );
        }
        catch( Exception ex )
        {
            Log.e( TAG, ex.toString() );
        }
    }

    public String get_pn_token( final Activity activity )
    {
        try
        {
            final String res = SBFirebaseMessangingService.getToken_2( activity );
            if( res == null )
            {
                // Null means a fetch has been started. The answer here is "pending" rather than a
                // failure, because send_token delivers the token once it arrives.
                return "{\"status\":\"pending\"}";
            }
            else
            {
                final JSONObject json = new JSONObject();
                json.put( "status", "success" );
                json.put( "token", res );
                return json.toString();
            }
        }
        catch( Exception ex )
        {
            Log.e( TAG, ex.toString() );
        }
        return "{\"status\":\"failed\"}";
    }

    @Override
    public String process( final Activity activity, final String ext, final String data )
    {
        // Any other request name yields null, so the activity asks the next extension.
        if( ext.equals( "PNGetToken" ) )
        {
            if( SBFirebaseMessangingService.isGooglePlayServicesAvailable( activity ) == false )
                return "{\"status\":\"failed\"}";

            return get_pn_token( activity );
        }
        return null;
    }
}
