/*
 * Stand-in for the COPPA part of the game SDK's (games.my.mrgs) HTTP API, registered on SdkServer
 * beside the API's handler (its path prefix is longer, so it wins). It knows one application (id
 * and secret) and keeps the parents' emails it was sent; a parent confirms an email by following
 * the link of the mail the server "sends" (or with confirm(), which does the same):
 *   POST /api/{appId}/coppa/email/        "Authorization: Basic base64(appId:appSecret)", form
 *                                         email, country: keeps the email as pending under a new
 *                                         token and mails the parent the link /coppa/confirm/?token=...;
 *                                         answers {"email", "token", "confirmed": false}; a value
 *                                         that is no email address gets 400 {"error": "invalid_email"}.
 *   POST /api/{appId}/coppa/email/check/  same header, form tokens=<token>,<token>,...: answers
 *                                         {"emails": [{"email", "token", "confirmed"}, ...]} for the
 *                                         tokens it issued; unknown tokens are left out.
 *   GET  /coppa/confirm/?token=...        the parent's link: confirms the email of that token.
 * Wrong credentials get 401 {"error": "invalid_client"}. JSON answers of the API are
 * {"action": "coppa/email" or "coppa/email/check", "currentTime": <server clock>, "response": ...}.
 */
package com.GHL.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class CoppaHandler implements SdkServer.Handler
{
    private static final String CONFIRM_PATH = "/coppa/confirm/";
    private static final Pattern EMAIL = Pattern.compile( "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" );

    /** One parent's email as the server keeps it. */
    public static final class Record
    {
        public final String email;
        public final String country;
        public final String token;
        /** When it was sent, server clock (Unix seconds). */
        public final int time;
        /** The link mailed to the parent. */
        public final String link;
        private volatile boolean m_confirmed = false;

        Record( final String email, final String country, final String token, final int time, final String link )
        {
            this.email = email;
            this.country = country;
            this.token = token;
            this.time = time;
            this.link = link;
        }

        public boolean confirmed()
        {
            return m_confirmed;
        }

        @Override
        public String toString()
        {
            return email + ( m_confirmed ? " confirmed" : " pending" ) + " (" + country + ", token " + token + ")";
        }
    }

    private final SdkServer m_server;
    private final String m_appId;
    private final String m_appSecret;
    private final String m_prefix;
    /** By token, in the order they were sent. */
    private final Map<String, Record> m_records = new LinkedHashMap<>();

    private CoppaHandler( final SdkServer server, final String appId, final String appSecret )
    {
        m_server = server;
        m_appId = appId;
        m_appSecret = appSecret;
        m_prefix = "/api/" + appId + "/coppa/";
    }

    /** Registers a handler for the application on server's COPPA paths. */
    public static CoppaHandler install( final SdkServer server, final String appId, final String appSecret )
    {
        final CoppaHandler handler = new CoppaHandler( server, appId, appSecret );
        server.handle( handler.m_prefix, handler );
        server.handle( CONFIRM_PATH, handler );
        return handler;
    }

    /** The emails received so far, oldest first (one record per sending). */
    public List<Record> emails()
    {
        synchronized( m_records )
        {
            return new ArrayList<>( m_records.values() );
        }
    }

    /** The parent of email follows the link of the mails: every record of that email is confirmed. Returns how many. */
    public int confirm( final String email )
    {
        int count = 0;
        synchronized( m_records )
        {
            for( final Record record : m_records.values() )
                if( record.email.equalsIgnoreCase( email.trim() ) )
                {
                    record.m_confirmed = true;
                    count++;
                }
        }
        return count;
    }

    @Override
    public SdkServer.Response handle( final SdkServer.Request request ) throws Exception
    {
        if( request.path.startsWith( CONFIRM_PATH ) )
            return confirmLink( request );
        final String action = SdkServer.action( request.path.substring( m_prefix.length() ) );
        if( !request.method.equals( "POST" ) )
            return SdkServer.Response.error( 405, "invalid_request", "use POST", action );
        if( !authorized( request.header( "Authorization" ) ) )
            return SdkServer.Response.error( 401, "invalid_client", "unknown application credentials", action );
        if( action.equals( "email" ) )
            return create( request.formParams() );
        if( action.equals( "email/check" ) )
            return check( request.formParams() );
        return SdkServer.Response.error( 404, "not_found", "no such endpoint: " + action, action );
    }

    private boolean authorized( final String authorization )
    {
        if( authorization == null || !authorization.startsWith( "Basic " ) )
            return false;
        final String credentials;
        try
        {
            credentials = new String( Base64.getDecoder().decode( authorization.substring( "Basic ".length() ).trim() ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException e )
        {
            return false;
        }
        return credentials.equals( m_appId + ":" + m_appSecret );
    }

    private SdkServer.Response create( final Map<String, String> form ) throws JSONException
    {
        final String email = form.getOrDefault( "email", "" ).trim();
        if( !EMAIL.matcher( email ).matches() )
            return SdkServer.Response.error( 400, "invalid_email", "not an email address: " + email, "coppa/email" );
        final String token = SdkServer.randomHex( 16 );
        final Record record = new Record( email, form.getOrDefault( "country", "" ), token, SdkServer.currentTime(),
                m_server.url() + CONFIRM_PATH + "?token=" + token );
        synchronized( m_records )
        {
            m_records.put( record.token, record );
        }
        return SdkServer.Response.answer( "coppa/email", json( record ), "coppa/email " + email + " mailed" );
    }

    private SdkServer.Response check( final Map<String, String> form ) throws JSONException
    {
        final JSONArray emails = new JSONArray();
        int confirmed = 0;
        for( final String token : form.getOrDefault( "tokens", "" ).split( "," ) )
        {
            final Record record;
            synchronized( m_records )
            {
                record = m_records.get( token.trim() );
            }
            if( record == null )
                continue;
            emails.put( json( record ) );
            if( record.confirmed() )
                confirmed++;
        }
        return SdkServer.Response.answer( "coppa/email/check", new JSONObject().put( "emails", emails ),
                "coppa/email/check " + confirmed + " of " + emails.length() + " confirmed" );
    }

    private SdkServer.Response confirmLink( final SdkServer.Request request )
    {
        final Record record;
        synchronized( m_records )
        {
            record = m_records.get( request.queryParams().getOrDefault( "token", "" ) );
        }
        if( record == null )
            return SdkServer.Response.text( 404, "This link is not valid.", "coppa/confirm unknown token" );
        confirm( record.email );
        return SdkServer.Response.text( 200, "Thank you, " + record.email + " is confirmed.", "coppa/confirm " + record.email );
    }

    private static JSONObject json( final Record record ) throws JSONException
    {
        return new JSONObject()
                .put( "email", record.email )
                .put( "token", record.token )
                .put( "confirmed", record.confirmed() );
    }
}
