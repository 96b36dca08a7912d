/*
 * Stand-in for the GDPR part of the game SDK's (games.my.mrgs) servers, registered on SdkServer
 * beside the API's handler (its compliance prefix is longer, so it wins). It knows one application
 * and answers from its own state and from what it received:
 *   GET  /api/{appId}/compliance/      the compliance record of the user who asks:
 *                                      {"country", "city", "showGDPR", "showPIPA", "showCCPA",
 *                                      "showCOPPA" (1 or 0), "gdprVersion", "newPublisher",
 *                                      "changingGdprVersion"}. The country is the request's
 *                                      "country" query parameter when it has one, else the place
 *                                      the server puts the user (given at install, setLocation).
 *                                      GDPR applies in the EU, the EEA and the UK, PIPA in Korea,
 *                                      CCPA in the US, COPPA when the application is set as made
 *                                      for children (setChildDirected). The agreement's version
 *                                      (the time it was published: the server's start, or
 *                                      setAgreementVersion) and the publisher change (setPublisher)
 *                                      are the server's. No token is needed.
 *   POST /gdpr/event/?action=...&...   a GDPR statistics event: its get params in the query, its
 *                                      post params as a form body, its User-Agent header. Actions
 *                                      "mrgsgdpr_open" (the agreement was shown: appId,
 *                                      agreementVersion, hash) and "mrgsgdpr" (accepted: also time
 *                                      and sendEmail, with idfa and openUDID in the body). Kept;
 *                                      a missing parameter gets 400, another application 404.
 * JSON answers are {"action": "compliance" or "gdpr/event", "currentTime": <server clock, Unix
 * seconds>, "response": ...}; errors {"error", "error_description"}.
 */
package com.GHL.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GdprHandler implements SdkServer.Handler
{
    public static final String ACTION_OPEN = "mrgsgdpr_open";
    public static final String ACTION_ACCEPT = "mrgsgdpr";

    private static final String EVENT_PATH = "/gdpr/event/";

    /** The EU's countries, the rest of the EEA and the UK: ISO 3166 codes. */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>( Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB" ) );
    private static final Set<String> PIPA_COUNTRIES = Collections.singleton( "KR" );
    private static final Set<String> CCPA_COUNTRIES = Collections.singleton( "US" );

    /** A statistics event as the server received it. */
    public static final class Event
    {
        public final String action;
        /** The query's parameters (action included), decoded. */
        public final Map<String, String> params;
        /** The form body's parameters (idfa, openUDID), decoded. */
        public final Map<String, String> form;
        public final String userAgent;
        /** Server time when it arrived, in Unix seconds. */
        public final int time;

        Event( final String action, final Map<String, String> params, final Map<String, String> form, final String userAgent, final int time )
        {
            this.action = action;
            this.params = Collections.unmodifiableMap( params );
            this.form = Collections.unmodifiableMap( form );
            this.userAgent = userAgent;
            this.time = time;
        }

        @Override
        public String toString()
        {
            return action + " " + params + " " + form;
        }
    }

    private final String m_appId;
    private final String m_compliancePath;
    private final List<Event> m_events = new ArrayList<>();
    private volatile String m_country;
    private volatile String m_city = "";
    private volatile boolean m_childDirected = false;
    private volatile int m_agreementVersion;
    private volatile String m_publisher = "";
    private volatile int m_publisherVersion = 0;

    private GdprHandler( final String appId, final String country )
    {
        m_appId = appId;
        m_compliancePath = "/api/" + appId + "/compliance/";
        m_country = normalize( country );
        // Versions are the times they were published at: the first one when the server starts.
        m_agreementVersion = SdkServer.currentTime();
    }

    /**
     * Registers a handler for the application on server's compliance path and "/gdpr/"; the user
     * is placed in country (ISO 3166 code, e.g. "DE") until setLocation moves them.
     */
    public static GdprHandler install( final SdkServer server, final String appId, final String country )
    {
        final GdprHandler handler = new GdprHandler( appId, country );
        server.handle( handler.m_compliancePath, handler );
        server.handle( "/gdpr/", handler );
        return handler;
    }

    /** Where the server places the user who asks without a country of their own. */
    public void setLocation( final String country, final String city )
    {
        m_country = normalize( country );
        m_city = city == null ? "" : city;
    }

    public String country()
    {
        return m_country;
    }

    /** Whether the application is made for children (COPPA applies). */
    public void setChildDirected( final boolean childDirected )
    {
        m_childDirected = childDirected;
    }

    /** Publishes a version of the agreement; newer versions are greater (e.g. agreementVersion() + 1). */
    public void setAgreementVersion( final int version )
    {
        m_agreementVersion = version;
    }

    public int agreementVersion()
    {
        return m_agreementVersion;
    }

    /** The game passes to publisher with the agreement's version since. */
    public void setPublisher( final String publisher, final int sinceVersion )
    {
        m_publisher = publisher == null ? "" : publisher;
        m_publisherVersion = sinceVersion;
    }

    /** The statistics events received, oldest first. */
    public List<Event> events()
    {
        synchronized( m_events )
        {
            return new ArrayList<>( m_events );
        }
    }

    /** The statistics events of an action (ACTION_OPEN, ACTION_ACCEPT) received, oldest first. */
    public List<Event> events( final String action )
    {
        final List<Event> result = new ArrayList<>();
        for( final Event event : events() )
            if( event.action.equals( action ) )
                result.add( event );
        return result;
    }

    /** The compliance record the server gives a user in country (null: the server's location). */
    public JSONObject compliance( final String country ) throws JSONException
    {
        final String place = country == null || country.trim().isEmpty() ? m_country : normalize( country );
        return new JSONObject()
                .put( "country", place )
                .put( "city", place.equals( m_country ) ? m_city : "" )
                .put( "showGDPR", GDPR_COUNTRIES.contains( place ) ? 1 : 0 )
                .put( "showPIPA", PIPA_COUNTRIES.contains( place ) ? 1 : 0 )
                .put( "showCCPA", CCPA_COUNTRIES.contains( place ) ? 1 : 0 )
                .put( "showCOPPA", m_childDirected ? 1 : 0 )
                .put( "gdprVersion", m_agreementVersion )
                .put( "newPublisher", m_publisher )
                .put( "changingGdprVersion", m_publisherVersion );
    }

    @Override
    public SdkServer.Response handle( final SdkServer.Request request ) throws Exception
    {
        if( request.path.equals( m_compliancePath ) )
        {
            if( !request.method.equals( "GET" ) )
                return SdkServer.Response.error( 405, "invalid_request", "use GET", "compliance" );
            final JSONObject record = compliance( request.queryParams().get( "country" ) );
            return SdkServer.Response.answer( "compliance", record, "compliance " + record.getString( "country" ) );
        }
        if( request.path.equals( EVENT_PATH ) )
            return event( request );
        return SdkServer.Response.error( 404, "not_found", "no such endpoint: " + request.method + " " + request.path, "" );
    }

    private SdkServer.Response event( final SdkServer.Request request ) throws JSONException
    {
        if( !request.method.equals( "POST" ) )
            return SdkServer.Response.error( 405, "invalid_request", "use POST", "gdpr/event" );
        final Map<String, String> params = request.queryParams();
        final String action = params.get( "action" );
        if( !ACTION_OPEN.equals( action ) && !ACTION_ACCEPT.equals( action ) )
            return SdkServer.Response.error( 400, "invalid_request", "unknown action: " + action, "gdpr/event" );
        if( !m_appId.equals( params.get( "appId" ) ) )
            return SdkServer.Response.error( 404, "unknown_application", "no application " + params.get( "appId" ), "gdpr/event " + action );

        final Map<String, String> form = new LinkedHashMap<>( request.formParams() );
        final List<String> missing = new ArrayList<>();
        for( final String name : ACTION_OPEN.equals( action )
                ? Arrays.asList( "agreementVersion", "hash" )
                : Arrays.asList( "agreementVersion", "hash", "time", "sendEmail" ) )
            if( isEmpty( params.get( name ) ) )
                missing.add( name );
        if( ACTION_ACCEPT.equals( action ) && isEmpty( form.get( "openUDID" ) ) )
            missing.add( "openUDID" );
        if( !missing.isEmpty() )
            return SdkServer.Response.error( 400, "invalid_request", "missing " + missing, "gdpr/event " + action );

        synchronized( m_events )
        {
            m_events.add( new Event( action, params, form, request.header( "User-Agent" ), request.time ) );
        }
        return SdkServer.Response.answer( "gdpr/event", new JSONObject().put( "stored", true ),
                "gdpr/event " + action + " v" + params.get( "agreementVersion" ) + ( ACTION_ACCEPT.equals( action ) ? " sendEmail=" + params.get( "sendEmail" ) : "" ) );
    }

    private static boolean isEmpty( final String value )
    {
        return value == null || value.isEmpty();
    }

    private static String normalize( final String country )
    {
        return country == null ? "" : country.trim().toUpperCase( Locale.ROOT );
    }
}
