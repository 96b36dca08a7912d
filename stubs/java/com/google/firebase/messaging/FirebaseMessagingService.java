/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (firebase-messaging): the app's
 * messaging service, which hears of a new registration token through onNewToken. The stand-in
 * FirebaseMessaging makes this service and hands it a new token when it makes one.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service
{
    public void onNewToken( @NonNull final String token )
    {
    }

    @Override
    public IBinder onBind( final Intent intent )
    {
        return null;
    }

    /** Runs this service for one new token, on the thread that calls it (the main thread). */
    void deliverNewToken( final Context base, final String token )
    {
        attachBaseContext( base );
        onCreate();
        try
        {
            onNewToken( token );
        }
        finally
        {
            onDestroy();
        }
    }
}
