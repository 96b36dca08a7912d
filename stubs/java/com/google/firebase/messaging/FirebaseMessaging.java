/*
 * Stand-in for Firebase Messaging's FirebaseMessaging (firebase-messaging). getToken gives the
 * install's registration token, made the first time and kept (SharedPreferences file
 * "firebase_messaging_standin"); its Task completes later on the main looper, and it fails while
 * Play services are unavailable. When it makes a new token it hands it, as the real one does, to
 * the app's messaging service: the service the manifest declares for
 * com.google.firebase.MESSAGING_EVENT, created and given onNewToken on the main thread.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

public class FirebaseMessaging
{
    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS = "firebase_messaging_standin";
    private static final String KEY_TOKEN = "token";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private static FirebaseMessaging s_instance;

    private final Context m_context;

    private FirebaseMessaging( final Context context )
    {
        m_context = context;
    }

    /** One instance for the running application (the real SDK also finds it without a Context). */
    public static synchronized FirebaseMessaging getInstance()
    {
        final Context app = ActivityThread.currentApplication();
        if( app == null )
            throw new IllegalStateException( "no application is running" );
        if( s_instance == null || s_instance.m_context != app )
            s_instance = new FirebaseMessaging( app );
        return s_instance;
    }

    public Task<String> getToken()
    {
        final TaskCompletionSource<String> source = new TaskCompletionSource<String>();
        final Handler main = new Handler( Looper.getMainLooper() );

        if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( m_context ) != ConnectionResult.SUCCESS )
        {
            main.post( new Runnable()
            {
                @Override
                public void run()
                {
                    source.setException( new IOException( "Google Play services is not available" ) );
                }
            } );
            return source.getTask();
        }

        final String token;
        final boolean made;
        synchronized( FirebaseMessaging.class )
        {
            final SharedPreferences prefs = m_context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
            final String kept = prefs.getString( KEY_TOKEN, null );
            made = kept == null;
            if( made )
            {
                final byte[] bytes = new byte[32];
                new SecureRandom().nextBytes( bytes );
                token = Base64.encodeToString( bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP );
                prefs.edit().putString( KEY_TOKEN, token ).apply();
            }
            else
                token = kept;
        }

        main.post( new Runnable()
        {
            @Override
            public void run()
            {
                source.setResult( token );
                if( made )
                    deliverNewToken( token );
            }
        } );
        return source.getTask();
    }

    private void deliverNewToken( final String token )
    {
        final Intent event = new Intent( ACTION_MESSAGING_EVENT ).setPackage( m_context.getPackageName() );
        final List<ResolveInfo> services = m_context.getPackageManager().queryIntentServices( event, 0 );
        if( services == null || services.isEmpty() )
        {
            Log.w( TAG, "no service declared for " + ACTION_MESSAGING_EVENT );
            return;
        }
        final String name = services.get( 0 ).serviceInfo.name;
        try
        {
            final Object service = Class.forName( name, true, m_context.getClassLoader() ).getDeclaredConstructor().newInstance();
            ( (FirebaseMessagingService) service ).deliverNewToken( m_context, token );
        }
        catch( ReflectiveOperationException | ClassCastException ex )
        {
            Log.w( TAG, "cannot run " + name + ": " + ex );
        }
    }
}
