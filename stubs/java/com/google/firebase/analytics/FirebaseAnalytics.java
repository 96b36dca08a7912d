/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics (firebase-analytics). Nothing is sent
 * anywhere: the events the app logs are kept in memory, in order, with their parameters, the user
 * id set at the time and whether collection was enabled then (getLoggedEvents, the stand-in's own
 * accessor). Collection is on unless the application's meta-data
 * "firebase_analytics_collection_enabled" is false, and setAnalyticsCollectionEnabled changes it
 * for the install. The app instance id is made once per install, and is given (null before)
 * only while collection is enabled. User properties are kept per install (getUserProperty, the
 * stand-in's own accessor, reads one back).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class FirebaseAnalytics
{
    private static final String PREFS = "firebase_analytics_standin";
    private static final String KEY_ENABLED = "collection_enabled";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_INSTANCE_ID = "app_instance_id";
    private static final String KEY_USER_PROPERTY = "user_property_";
    private static final String META_COLLECTION_ENABLED = "firebase_analytics_collection_enabled";

    private static FirebaseAnalytics s_instance;

    private final Context m_context;
    private final List<LoggedEvent> m_events = new ArrayList<LoggedEvent>();

    /** One event as the app logged it. */
    public static final class LoggedEvent
    {
        public final String name;
        public final Bundle params;
        public final String userId;
        public final boolean collected;

        LoggedEvent( final String name, final Bundle params, final String userId, final boolean collected )
        {
            this.name = name;
            this.params = params;
            this.userId = userId;
            this.collected = collected;
        }
    }

    private FirebaseAnalytics( final Context context )
    {
        m_context = context;
    }

    /** One instance for the application. */
    public static synchronized FirebaseAnalytics getInstance( final Context context )
    {
        final Context app = context.getApplicationContext();
        if( s_instance == null || s_instance.m_context != app )
            s_instance = new FirebaseAnalytics( app );
        return s_instance;
    }

    private SharedPreferences prefs()
    {
        return m_context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
    }

    private boolean collectionEnabled()
    {
        final SharedPreferences prefs = prefs();
        if( prefs.contains( KEY_ENABLED ) )
            return prefs.getBoolean( KEY_ENABLED, true );
        try
        {
            final ApplicationInfo info = m_context.getPackageManager().getApplicationInfo( m_context.getPackageName(), PackageManager.GET_META_DATA );
            if( info.metaData != null )
                return info.metaData.getBoolean( META_COLLECTION_ENABLED, true );
        }
        catch( PackageManager.NameNotFoundException ex )
        {
        }
        return true;
    }

    public void setUserId( final String id )
    {
        if( id == null )
            prefs().edit().remove( KEY_USER_ID ).apply();
        else
            prefs().edit().putString( KEY_USER_ID, id ).apply();
    }

    /** A null value removes the property. */
    public void setUserProperty( final String name, final String value )
    {
        if( name == null || name.isEmpty() )
            return;
        if( value == null )
            prefs().edit().remove( KEY_USER_PROPERTY + name ).apply();
        else
            prefs().edit().putString( KEY_USER_PROPERTY + name, value ).apply();
    }

    /** The stand-in's own accessor: the value of a user property, or null if it is not set. */
    public String getUserProperty( final String name )
    {
        return prefs().getString( KEY_USER_PROPERTY + name, null );
    }

    public void logEvent( final String name, final Bundle params )
    {
        final LoggedEvent event = new LoggedEvent( name, params == null ? new Bundle() : new Bundle( params ), prefs().getString( KEY_USER_ID, null ), collectionEnabled() );
        synchronized( m_events )
        {
            m_events.add( event );
        }
    }

    public void setAnalyticsCollectionEnabled( final boolean enabled )
    {
        prefs().edit().putBoolean( KEY_ENABLED, enabled ).apply();
    }

    public Task<String> getAppInstanceId()
    {
        if( !collectionEnabled() )
            return Tasks.forResult( null );
        synchronized( FirebaseAnalytics.class )
        {
            String id = prefs().getString( KEY_INSTANCE_ID, null );
            if( id == null )
            {
                id = UUID.randomUUID().toString().replace( "-", "" );
                prefs().edit().putString( KEY_INSTANCE_ID, id ).apply();
            }
            return Tasks.forResult( id );
        }
    }

    /** The stand-in's own accessor: the events logged since the app started, oldest first. */
    public List<LoggedEvent> getLoggedEvents()
    {
        synchronized( m_events )
        {
            return Collections.unmodifiableList( new ArrayList<LoggedEvent>( m_events ) );
        }
    }
}
