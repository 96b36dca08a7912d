/*
 * Stand-in for the game SDK's (games.my.mrgs) HTTP API server, registered on SdkServer beside the
 * legacy protocol. It knows one application (its id, secret and bundle id) and answers from its own
 * state and from what it received:
 *   POST /oauth/token/                 form client_id, client_secret, grant_type=client_credentials:
 *                                      issues a bearer token that expires after the token lifetime
 *                                      {"access_token", "token_type": "Bearer", "expires_in"};
 *                                      unknown credentials get 401 {"error": "invalid_client"}.
 *   /api/{appId}/...                   needs "Authorization: Bearer <token>" with a token issued for
 *                                      that application and not expired, else 401 {"error": "invalid_token"}.
 *   GET  /api/{appId}/config/          the config it holds (mobTracking=0|1 is noted).
 *   POST /api/{appId}/event/.../       a JSON array of tracker events, stored under their endpoint.
 *   POST /api/{appId}/email/add/       a user's e-mail record {email, userId, deviceId}, stored.
 * Every JSON answer of the API is {"action": <endpoint without slashes>, "currentTime": <server clock,
 * Unix seconds>, "response": ...}, the form the SDK routes by action and takes its server time from.
 * The integration check comes over the legacy protocol: install registers checkIntegration as the
 * LegacyHandler's action of that name, answered from what this server holds for the application
 * (platform, payments validation key, bundle id) and what the check sent.
 */
package com.GHL.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApiHandler implements SdkServer.Handler
{
    /** Lifetime of an issued token, in seconds, until setTokenLifetime changes it. */
    public static final int DEFAULT_TOKEN_LIFETIME_S = 3600;

    private static final String OAUTH_PATH = "/oauth/token/";
    private static final String API_PREFIX = "/api/";

    /** An issued token: the application it was issued for and when it expires (server clock). */
    private static final class Token
    {
        final String appId;
        final int expiresAt;

        Token( final String appId, final int expiresAt )
        {
            this.appId = appId;
            this.expiresAt = expiresAt;
        }
    }

    private final String m_appId;
    private final String m_appSecret;
    private final String m_platform;
    private final String m_bundleId;
    private final Map<String, Token> m_tokens = new LinkedHashMap<>();
    private final Map<String, List<List<JSONObject>>> m_batches = new LinkedHashMap<>();
    private final List<JSONObject> m_emails = new ArrayList<>();
    private volatile int m_tokenLifetime = DEFAULT_TOKEN_LIFETIME_S;
    private volatile String m_config;
    private volatile String m_paymentsKey = null;

    private ApiHandler( final String appId, final String appSecret, final String platform, final String bundleId )
    {
        m_appId = appId;
        m_appSecret = appSecret;
        m_platform = platform;
        m_bundleId = bundleId == null ? "" : bundleId;
        try
        {
            m_config = new JSONObject()
                    .put( "bundleId", m_bundleId )
                    .put( "platformTitle", m_platform )
                    .put( "testProject", false )
                    .put( "billingVersion", 2 )
                    .put( "afAdRevenueReportingEnabled", false )
                    .put( "disableAutotracking", 0 )
                    .toString();
        }
        catch( JSONException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Registers a handler for the application (platform as the SDK names it, e.g. "android") on
     * server's "/oauth/" and "/api/" paths, and its integration check answer on legacy.
     */
    public static ApiHandler install( final SdkServer server, final LegacyHandler legacy, final String appId, final String appSecret, final String platform, final String bundleId )
    {
        final ApiHandler handler = new ApiHandler( appId, appSecret, platform, bundleId );
        server.handle( "/oauth/", handler );
        server.handle( API_PREFIX, handler );
        legacy.action( "checkIntegration", handler::checkIntegration );
        return handler;
    }

    /** Tokens issued from now on live this many seconds. */
    public void setTokenLifetime( final int seconds )
    {
        m_tokenLifetime = seconds;
    }

    /** Replaces the config the server holds (a JSON object). */
    public void setConfig( final String json ) throws JSONException
    {
        m_config = new JSONObject( json ).toString();
    }

    /** The config the server holds. */
    public JSONObject config()
    {
        try
        {
            return new JSONObject( m_config );
        }
        catch( JSONException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** Sets the payments validation key the server holds for the application (null: none). */
    public void setPaymentsKey( final String key )
    {
        m_paymentsKey = key;
    }

    /** The tokens issued so far, oldest first. */
    public List<String> issuedTokens()
    {
        synchronized( m_tokens )
        {
            return new ArrayList<>( m_tokens.keySet() );
        }
    }

    /** The batches of events stored under an endpoint (e.g. "event/custom/"), oldest first. */
    public List<List<JSONObject>> batches( final String endpoint )
    {
        synchronized( m_batches )
        {
            final List<List<JSONObject>> batches = m_batches.get( SdkServer.action( endpoint ) );
            return batches == null ? new ArrayList<>() : new ArrayList<>( batches );
        }
    }

    /** The events stored under an endpoint, in the order they arrived. */
    public List<JSONObject> events( final String endpoint )
    {
        final List<JSONObject> events = new ArrayList<>();
        for( final List<JSONObject> batch : batches( endpoint ) )
            events.addAll( batch );
        return events;
    }

    /** The e-mail records stored, oldest first. */
    public List<JSONObject> emails()
    {
        synchronized( m_emails )
        {
            return new ArrayList<>( m_emails );
        }
    }

    @Override
    public SdkServer.Response handle( final SdkServer.Request request ) throws Exception
    {
        if( request.path.equals( OAUTH_PATH ) )
            return token( request );
        if( !request.path.startsWith( API_PREFIX ) )
            return SdkServer.Response.error( 404, "not_found", "no such endpoint: " + request.path, "" );

        final String rest = request.path.substring( API_PREFIX.length() );
        final int slash = rest.indexOf( '/' );
        final String appId = slash < 0 ? rest : rest.substring( 0, slash );
        final String endpoint = slash < 0 ? "" : rest.substring( slash + 1 );
        if( !m_appId.equals( appId ) )
            return SdkServer.Response.error( 404, "unknown_application", "no application " + appId, endpoint );

        final String refusal = checkToken( request.header( "Authorization" ), appId );
        if( refusal != null )
            return SdkServer.Response.error( 401, "invalid_token", refusal, endpoint );

        final String action = SdkServer.action( endpoint );
        if( action.equals( "config" ) && request.method.equals( "GET" ) )
            return SdkServer.Response.answer( action, config(), "config mobTracking=" + request.queryParams().get( "mobTracking" ) );
        if( action.startsWith( "event/" ) && request.method.equals( "POST" ) )
            return events( action, request.body );
        if( action.equals( "email/add" ) && request.method.equals( "POST" ) )
            return email( request.body );
        return SdkServer.Response.error( 404, "not_found", "no such endpoint: " + request.method + " " + endpoint, endpoint );
    }

    /**
     * The "response" of the legacy answer to the integration check: what the server holds for the
     * application compared with what the check sent ("mrgsPlatform").
     */
    private Object checkIntegration( final LegacyHandler.Call call ) throws JSONException
    {
        final String key = m_paymentsKey;
        return new JSONObject()
                .put( "invalidPlatform", !m_appId.equals( call.appId ) || !m_platform.equalsIgnoreCase( String.valueOf( call.post( "mrgsPlatform" ) ) ) )
                .put( "emptyPaymentsSecret", key == null || key.isEmpty() )
                .put( "invalidPaymentsSettings", "" )
                .put( "applicationId", m_bundleId );
    }

    private SdkServer.Response token( final SdkServer.Request request ) throws JSONException
    {
        if( !request.method.equals( "POST" ) )
            return SdkServer.Response.error( 405, "invalid_request", "use POST", "token" );
        final Map<String, String> form = request.formParams();
        if( !"client_credentials".equals( form.get( "grant_type" ) ) )
            return SdkServer.Response.error( 400, "unsupported_grant_type", "only client_credentials is supported", "token" );
        if( !m_appId.equals( form.get( "client_id" ) ) || !m_appSecret.equals( form.get( "client_secret" ) ) )
            return SdkServer.Response.error( 401, "invalid_client", "unknown client credentials", "token" );

        final String token = SdkServer.randomHex( 24 );
        final int lifetime = m_tokenLifetime;
        synchronized( m_tokens )
        {
            m_tokens.put( token, new Token( m_appId, SdkServer.currentTime() + lifetime ) );
        }
        final JSONObject json = new JSONObject()
                .put( "access_token", token )
                .put( "token_type", "Bearer" )
                .put( "expires_in", lifetime );
        return SdkServer.Response.json( 200, json.toString(), "token issued" );
    }

    /** Null when the header carries a token valid for the application, else why not. */
    private String checkToken( final String authorization, final String appId )
    {
        if( authorization == null || !authorization.startsWith( "Bearer " ) )
            return "no bearer token";
        final Token token;
        synchronized( m_tokens )
        {
            token = m_tokens.get( authorization.substring( "Bearer ".length() ).trim() );
        }
        if( token == null || !token.appId.equals( appId ) )
            return "unknown token";
        if( SdkServer.currentTime() >= token.expiresAt )
            return "token expired";
        return null;
    }

    private SdkServer.Response events( final String action, final String body ) throws JSONException
    {
        final JSONArray array;
        try
        {
            array = new JSONArray( body );
        }
        catch( JSONException e )
        {
            return SdkServer.Response.error( 400, "invalid_request", "events must be a JSON array", action );
        }
        final List<JSONObject> batch = new ArrayList<>();
        for( int i = 0; i < array.length(); i++ )
        {
            final JSONObject event = array.optJSONObject( i );
            if( event == null )
                return SdkServer.Response.error( 400, "invalid_request", "event " + i + " is not an object", action );
            batch.add( event );
        }
        synchronized( m_batches )
        {
            m_batches.computeIfAbsent( SdkServer.action( action ), k -> new ArrayList<>() ).add( batch );
        }
        return SdkServer.Response.answer( action, new JSONObject().put( "stored", batch.size() ), action + " " + batch.size() + " event(s)" );
    }

    private SdkServer.Response email( final String body ) throws JSONException
    {
        final JSONObject record;
        try
        {
            record = new JSONObject( body );
        }
        catch( JSONException e )
        {
            return SdkServer.Response.error( 400, "invalid_request", "the record must be a JSON object", "email/add" );
        }
        if( record.optString( "email" ).isEmpty() )
            return SdkServer.Response.error( 400, "invalid_request", "no email", "email/add" );
        synchronized( m_emails )
        {
            m_emails.add( record );
        }
        return SdkServer.Response.answer( "email/add", "OK", "email/add" );
    }
}
