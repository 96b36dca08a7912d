/*
 * Stand-in for the AppsFlyer SDK's CreateOneLinkHttpTask, which turns an invite link into a short
 * OneLink. Here it runs on a worker thread of its own, without a network: it needs AppsFlyer
 * initialised (a dev key) and a OneLink template id, gives the long link a short id of 8 letters
 * and digits, and keeps the pair per install (SharedPreferences "appsflyer_standin", key
 * "short_links": a JSON object short id -> long link; the same long link keeps its short id). The
 * listener gets https://DOMAIN/TEMPLATE/SHORTID, or an error text, on that worker thread.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOneLinkHttpTask implements Runnable
{
    private static final String TAG = "AppsFlyer";
    private static final String KEY_SHORT_LINKS = "short_links";
    private static final String ID_LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int ID_LENGTH = 8;

    /** Gets the short link, or the reason there is none. */
    public interface ResponseListener
    {
        void onResponse( String oneLinkUrl );

        void onResponseError( String error );
    }

    private final Context m_context;
    private final String m_domain;
    private final String m_oneLinkId;
    private final String m_longLink;
    private final ResponseListener m_listener;

    /** The long link on DOMAIN for the OneLink template TEMPLATE. */
    public CreateOneLinkHttpTask( final Context context, final String domain, final String oneLinkId, final String longLink, final ResponseListener listener )
    {
        m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        m_domain = domain;
        m_oneLinkId = oneLinkId;
        m_longLink = longLink;
        m_listener = listener;
    }

    /** Runs on a new worker thread. */
    public void start()
    {
        new Thread( this, "AppsFlyerOneLink" ).start();
    }

    @Override
    public void run()
    {
        if( AppsFlyerLib.getInstance().getDevKey() == null )
        {
            m_listener.onResponseError( "AppsFlyer is not initialised" );
            return;
        }
        if( m_oneLinkId == null || m_oneLinkId.isEmpty() )
        {
            m_listener.onResponseError( "no OneLink template id (setAppInviteOneLink)" );
            return;
        }
        final String shortId;
        try
        {
            shortId = shortIdOf( m_longLink );
        }
        catch( JSONException e )
        {
            m_listener.onResponseError( "short links unreadable: " + e.getMessage() );
            return;
        }
        final String link = "https://" + m_domain + "/" + m_oneLinkId + "/" + shortId;
        Log.i( TAG, "short link " + link + " for " + m_longLink );
        m_listener.onResponse( link );
    }

    private String shortIdOf( final String longLink ) throws JSONException
    {
        synchronized( CreateOneLinkHttpTask.class )
        {
            final SharedPreferences prefs = m_context.getSharedPreferences( AppsFlyerLib.PREFS, Context.MODE_PRIVATE );
            final JSONObject links = new JSONObject( prefs.getString( KEY_SHORT_LINKS, "{}" ) );
            for( final Iterator<String> ids = links.keys(); ids.hasNext(); )
            {
                final String id = ids.next();
                if( longLink.equals( links.getString( id ) ) )
                    return id;
            }
            final SecureRandom random = new SecureRandom();
            String id;
            do
            {
                final StringBuilder b = new StringBuilder();
                for( int i = 0; i < ID_LENGTH; i++ )
                    b.append( ID_LETTERS.charAt( random.nextInt( ID_LETTERS.length() ) ) );
                id = b.toString();
            }
            while( links.has( id ) );
            links.put( id, longLink );
            prefs.edit().putString( KEY_SHORT_LINKS, links.toString() ).apply();
            return id;
        }
    }
}
