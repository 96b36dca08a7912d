/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (af-android-sdk): nothing is sent anywhere. It
 * keeps, for the process, what the app gave it: the dev key given to init, its settings (debug log,
 * OneLink template id for invite links, anonymisation, out-of-store name, whether to wait for the
 * customer user id, the partners that the user's data must not be shared with), whether it was
 * started, the customer user id, and every event logged, in order, with its values, the customer
 * user id at the time and whether it was started then (getLoggedEvents and the other getters are
 * the stand-in's own accessors). Each of these is also written to Android's log under the tag
 * "AppsFlyer". The AppsFlyer id is made once per install and kept in the SharedPreferences file
 * "appsflyer_standin". Start waits for the customer user id when the app asked for that:
 * setCustomerIdAndLogSession then starts it. reset() forgets the process state, as a new process.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AppsFlyerLib
{
    private static final String TAG = "AppsFlyer";
    static final String PREFS = "appsflyer_standin";
    private static final String KEY_UID = "appsflyer_uid";
    private static final String VERSION = "stand-in 1.0";

    private static AppsFlyerLib s_instance;

    private String m_devKey;
    private boolean m_debugLog;
    private String m_oneLinkId;
    private boolean m_anonymized;
    private String m_outOfStore;
    private boolean m_waitForCustomerUserId;
    private boolean m_startHeld;
    private boolean m_started;
    private String m_customerUserId;
    private List<String> m_sharingFilter = Collections.emptyList();
    private final List<LoggedEvent> m_events = new ArrayList<LoggedEvent>();

    /** One event as the app logged it. */
    public static final class LoggedEvent
    {
        public final String name;
        public final Map<String, Object> values;
        public final String customerUserId;
        public final boolean started;

        LoggedEvent( final String name, final Map<String, Object> values, final String customerUserId, final boolean started )
        {
            this.name = name;
            this.values = values;
            this.customerUserId = customerUserId;
            this.started = started;
        }

        @Override
        public String toString()
        {
            return name + " " + values + ( customerUserId != null ? " (user " + customerUserId + ")" : "" ) + ( started ? "" : " (before start)" );
        }
    }

    private AppsFlyerLib()
    {
    }

    public static synchronized AppsFlyerLib getInstance()
    {
        if( s_instance == null )
            s_instance = new AppsFlyerLib();
        return s_instance;
    }

    /** Forgets the process-wide state (dev key, settings, start, user id, events), as a new process. */
    public static synchronized void reset()
    {
        s_instance = null;
    }

    public synchronized AppsFlyerLib init( final String devKey, final AppsFlyerConversionListener listener, final Context context )
    {
        if( devKey == null || devKey.isEmpty() )
        {
            Log.e( TAG, "init without a dev key: not initialised" );
            return this;
        }
        m_devKey = devKey;
        Log.i( TAG, "init with dev key " + devKey );
        return this;
    }

    public synchronized void start( final Context context )
    {
        if( m_devKey == null )
        {
            Log.e( TAG, "start before init: not started" );
            return;
        }
        if( m_started )
            return;
        if( m_waitForCustomerUserId && m_customerUserId == null )
        {
            m_startHeld = true;
            Log.i( TAG, "start held until the customer user id is set" );
            return;
        }
        m_started = true;
        Log.i( TAG, "started" );
    }

    public synchronized void setDebugLog( final boolean debug )
    {
        m_debugLog = debug;
    }

    public synchronized void setAppInviteOneLink( final String oneLinkId )
    {
        m_oneLinkId = oneLinkId;
        Log.i( TAG, "OneLink template " + oneLinkId );
    }

    public synchronized void anonymizeUser( final boolean anonymize )
    {
        m_anonymized = anonymize;
    }

    public synchronized void setOutOfStore( final String store )
    {
        m_outOfStore = store;
        Log.i( TAG, "out-of-store " + store );
    }

    public synchronized void waitForCustomerUserId( final boolean wait )
    {
        m_waitForCustomerUserId = wait;
    }

    /** The partners the user's data goes to none of ("all": every partner); none given lifts the filter. */
    public synchronized void setSharingFilterForPartners( final String... partners )
    {
        final List<String> filter = new ArrayList<String>();
        if( partners != null )
            for( final String partner : partners )
                if( partner != null && !partner.trim().isEmpty() )
                    filter.add( partner.trim() );
        m_sharingFilter = Collections.unmodifiableList( filter );
        Log.i( TAG, "sharing filter for partners " + m_sharingFilter );
    }

    public synchronized void setCustomerUserId( final String id )
    {
        m_customerUserId = id;
        Log.i( TAG, "customer user id " + id );
    }

    /** Sets the customer user id and starts, if start was waiting for it. */
    public synchronized void setCustomerIdAndLogSession( final String id, final Context context )
    {
        setCustomerUserId( id );
        if( m_startHeld && id != null )
        {
            m_startHeld = false;
            m_started = true;
            Log.i( TAG, "started" );
        }
    }

    public synchronized void logEvent( final Context context, final String name, final Map<String, Object> values )
    {
        if( name == null || name.isEmpty() )
        {
            Log.e( TAG, "an event needs a name" );
            return;
        }
        final Map<String, Object> copy = values == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>( values );
        final LoggedEvent event = new LoggedEvent( name, Collections.unmodifiableMap( copy ), m_customerUserId, m_started );
        m_events.add( event );
        Log.i( TAG, "event " + event );
    }

    /** The install's AppsFlyer id, "<first use in ms>-<random number>", made on first use. */
    public String getAppsFlyerUID( final Context context )
    {
        synchronized( AppsFlyerLib.class )
        {
            final SharedPreferences prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
            String uid = prefs.getString( KEY_UID, null );
            if( uid == null )
            {
                uid = System.currentTimeMillis() + "-" + Math.abs( new Random().nextLong() );
                prefs.edit().putString( KEY_UID, uid ).apply();
            }
            return uid;
        }
    }

    public String getSdkVersion()
    {
        return VERSION;
    }

    // The stand-in's own accessors.

    public synchronized String getDevKey()
    {
        return m_devKey;
    }

    public synchronized boolean isStarted()
    {
        return m_started;
    }

    public synchronized String getCustomerUserId()
    {
        return m_customerUserId;
    }

    public synchronized String getAppInviteOneLink()
    {
        return m_oneLinkId;
    }

    public synchronized boolean isAnonymized()
    {
        return m_anonymized;
    }

    /** The partners set with setSharingFilterForPartners; empty when data may go to all. */
    public synchronized List<String> getSharingFilter()
    {
        return m_sharingFilter;
    }

    /** The events logged since the process started, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents()
    {
        return Collections.unmodifiableList( new ArrayList<LoggedEvent>( m_events ) );
    }
}
