/*
 * Keeps the Firebase Cloud Messaging registration token in private shared preferences and hands it
 * out. getToken_2 answers from that cache. On a miss it starts an asynchronous fetch and returns
 * null. The fetched token is then cached and pushed to the native side through
 * FirebasePNPlatformExtension.send_token. onNewToken only updates the cache, so a refreshed token
 * is picked up by the next lookup rather than pushed.
 */
package com.jalsatix;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.GHL.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class SBFirebaseMessangingService extends FirebaseMessagingService
{
    private static final String TAG = "SBFirebaseMessangingService";

    static public boolean isGooglePlayServicesAvailable( final Context context )
    {
        try
        {
            final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            return api.isGooglePlayServicesAvailable( context ) == ConnectionResult.SUCCESS;
        }
        catch( Exception ex )
        {
        }
        return false;
    }

    static private void onTokenReceived( final Context context, @NonNull final String token )
    {
        FirebasePNPlatformExtension.send_token( token );
    }

    /**
     * A null return means pending: the caller replies "pending", and the token arrives later
     * through send_token. Each call made during a miss starts its own fetch.
     */
    static public String getToken_2( final Context context )
    {
        final SharedPreferences sharedPref = context.getSharedPreferences( "_", Context.MODE_PRIVATE );
        String token = sharedPref.getString( "PNToken", null );
        if( token != null )
            return token;

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener( new OnCompleteListener<String>()
                {
                    @Override
                    public void onComplete( @NonNull Task<String> task )
                    {
                        // A failed fetch is only logged, so a caller that got "pending" receives
                        // no further response.
                        if( !task.isSuccessful() )
                        {
                            Log.w( TAG, "Fetching FCM registration token failed: " + task.getException() );
                            return;
                        }

                        final String token = task.getResult();

                        final SharedPreferences sharedPref = context.getSharedPreferences( "_", Context.MODE_PRIVATE );
                        sharedPref.edit().putString( "PNToken", token ).apply();

                        Log.d( TAG, "Received token: " + token );
                        onTokenReceived( context, token );
                    }
                } );

        return null;
    }

    @Override
    public void onNewToken( @NonNull String token )
    {
        super.onNewToken( token );
        com.GHL.Activity.ensureLoadLibraryForContext( getApplicationContext() );
        Log.d( TAG, "Refreshed token: " + token );

        // The preference file name and key must match getToken_2, so that the next lookup returns
        // this token without fetching.
        final SharedPreferences sharedPref = getSharedPreferences( "_", Context.MODE_PRIVATE );
        sharedPref.edit().putString( "PNToken", token ).apply();
    }
}
