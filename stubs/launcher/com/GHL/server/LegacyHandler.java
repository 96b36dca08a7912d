/*
 * Stand-in for the game SDK's (games.my.mrgs) legacy server, the one MRGSTransferManager sends to:
 * it answers the signed legacy protocol on SdkServer at PATH. A request is a POST to
 * PATH?<GET form>&hash=<md5(GET&POST&appSecret)> with the POST form as its body, GET and POST being
 * the raw form strings as sent; GET carries the "action" and the "appId". Requests of an app that
 * was not registered (registerApp) or with a wrong signature are refused with 403. Each answer is
 * a JSON object {"action", "currentTime" (server time), "isTest" ("1" for a request of a test
 * device), and "response" or, for an action it can't do, "errorText"}, built from what the server
 * received and its own state: devices by openUDID, users by userId. Other handlers add actions with
 * action() (ApiHandler adds checkIntegration).
 */
package com.GHL.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LegacyHandler implements SdkServer.Handler
{
    /** The path of the legacy protocol on the SDK's host (DeviceIdRequestHandler.LEGACY_PATH). */
    public static final String PATH = "/legacy/";

    /** Answers one action; core and other handlers may add actions with action(). */
    public interface Action
    {
        /** The "response" of the answer; an IllegalArgumentException becomes its "errorText". */
        Object answer( Call call ) throws Exception;
    }

    /** One signed request, decoded. */
    public static final class Call
    {
        public final String appId;
        public final String action;
        /** The GET and POST params, nested (a[b]=1 as {a: {b: 1}}; lists as maps keyed 0, 1, ...). */
        public final Map<String, Object> get;
        public final Map<String, Object> post;
        public final int time;
        /** The address the request came from. */
        public final String remoteAddress;

        Call( final String appId, final String action, final Map<String, Object> get, final Map<String, Object> post, final int time, final String remoteAddress )
        {
            this.appId = appId;
            this.action = action;
            this.get = get;
            this.post = post;
            this.time = time;
            this.remoteAddress = remoteAddress;
        }

        public String post( final String key )
        {
            final Object value = post.get( key );
            return value instanceof String ? (String) value : null;
        }

        public String openUDID()
        {
            final Object fromGet = get.get( "openUDID" );
            return fromGet instanceof String ? (String) fromGet : post( "openUDID" );
        }
    }

    private static final class App
    {
        final String secret;

        App( final String secret )
        {
            this.secret = secret;
        }
    }

    private static final class Device
    {
        int runs;
        int firstRun;
        int lastSeen;
        int serverSessionTime;
        final Map<String, Object> tracking = new LinkedHashMap<>();
        final List<Map<String, Object>> metrics = new ArrayList<>();
        final StringBuilder log = new StringBuilder();
        final List<String> cookies = new ArrayList<>();
    }

    private static final class User
    {
        int registerTime;
        int lastLogin;
        int logins;
        String jsonData;
        final List<Map<String, Object>> cheaterReports = new ArrayList<>();
    }

    private final Map<String, App> m_apps = new HashMap<>();
    private final Map<String, Device> m_devices = new HashMap<>();
    private final Map<String, User> m_users = new HashMap<>();
    private final List<Map<String, Object>> m_crashReports = new ArrayList<>();
    private final Map<String, Action> m_actions = new HashMap<>();
    /** The geo-IP table: address to ISO country code. Loopback and private addresses have none. */
    private final Map<String, String> m_countries = new HashMap<>();

    public LegacyHandler()
    {
        m_actions.put( "applicationRun", this::applicationRun );
        m_actions.put( "applicationExit", this::applicationExit );
        m_actions.put( "online", this::online );
        m_actions.put( "addMetric", this::addMetric );
        m_actions.put( "Tracking", this::tracking );
        m_actions.put( "userLogin", this::userLogin );
        m_actions.put( "userJsonData", this::userJsonData );
        m_actions.put( "userCheater", this::userCheater );
        m_actions.put( "crashReport", this::crashReport );
        m_actions.put( "ServerData", this::serverData );
        m_actions.put( "GeoIpInfo", this::geoIpInfo );
        m_actions.put( "LogToServer", this::logToServer );
        m_actions.put( "mmCookieSend", this::cookieSend );
    }

    /** Starts the handler on the server at PATH. */
    public static LegacyHandler install( final SdkServer server )
    {
        final LegacyHandler handler = new LegacyHandler();
        server.handle( PATH, handler );
        return handler;
    }

    /** An app of the SDK's console: its id and the secret its requests are signed with. */
    public synchronized void registerApp( final String appId, final String secret )
    {
        m_apps.put( appId, new App( secret ) );
    }

    /** Places an address in a country (ISO code) for GeoIpInfo. */
    public synchronized void setCountry( final String address, final String countryCode )
    {
        m_countries.put( address, countryCode );
    }

    /** Adds or replaces the answer to an action. */
    public synchronized void action( final String name, final Action action )
    {
        m_actions.put( name, action );
    }

    /** What the server keeps of a device (null before its first request), as JSON text. */
    public synchronized String device( final String openUDID )
    {
        final Device device = m_devices.get( openUDID );
        return device == null ? null : deviceJson( device ).toString();
    }

    /** What the server keeps of a user (null before the user's login), as JSON text. */
    public synchronized String user( final String userId )
    {
        final User user = m_users.get( userId );
        return user == null ? null : userJson( userId, user ).toString();
    }

    @Override
    public synchronized SdkServer.Response handle( final SdkServer.Request request ) throws Exception
    {
        final String query = request.query;
        final int hashAt = query.startsWith( "hash=" ) ? 0 : ( query.lastIndexOf( "&hash=" ) < 0 ? -1 : query.lastIndexOf( "&hash=" ) + 1 );
        if( !"POST".equals( request.method ) || hashAt < 0 )
            return SdkServer.Response.text( 400, "a signed POST is expected", "" );
        final String getString = hashAt == 0 ? "" : query.substring( 0, hashAt - 1 );
        final String hash = query.substring( hashAt + "hash=".length() );
        final Map<String, Object> get = SdkServer.nest( SdkServer.parseForm( getString ) );
        final Map<String, Object> post = SdkServer.nest( SdkServer.parseForm( request.body ) );
        final String appId = get.get( "appId" ) instanceof String ? (String) get.get( "appId" ) : "";
        final String action = get.get( "action" ) instanceof String ? (String) get.get( "action" ) : "";

        final App app = m_apps.get( appId );
        if( app == null )
            return SdkServer.Response.text( 403, "unknown application " + appId, action );
        if( !md5( getString + "&" + request.body + "&" + app.secret ).equals( hash ) )
            return SdkServer.Response.text( 403, "wrong signature", action );
        if( action.isEmpty() )
            return SdkServer.Response.text( 400, "no action", "" );

        final Call call = new Call( appId, action, get, post, request.time, request.remoteAddress );
        final JSONObject answer = new JSONObject();
        answer.put( "action", action );
        answer.put( "currentTime", SdkServer.currentTime() );
        answer.put( "isTest", "1".equals( call.post( "testDevice" ) ) ? "1" : "0" );
        final Device device = call.openUDID() != null ? deviceOf( call.openUDID() ) : null;
        if( device != null )
            device.lastSeen = call.time;

        final Action handler = m_actions.get( action );
        if( handler == null )
            answer.put( "errorText", "unknown action " + action );
        else
        {
            try
            {
                final Object response = handler.answer( call );
                answer.put( "response", response == null ? JSONObject.NULL : response );
            }
            catch( IllegalArgumentException e )
            {
                answer.put( "errorText", e.getMessage() );
            }
        }
        return SdkServer.Response.json( 200, answer.toString(), action + ( answer.has( "errorText" ) ? " (" + answer.getString( "errorText" ) + ")" : "" ) );
    }

    // The actions. Each runs under the handler's lock.

    private Object applicationRun( final Call call ) throws Exception
    {
        final Device device = requireDevice( call );
        device.runs++;
        if( device.firstRun == 0 )
            device.firstRun = call.time;
        return new JSONObject()
                .put( "runs", device.runs )
                .put( "firstRun", device.firstRun )
                .put( "sessionId", String.valueOf( call.get.get( "sessionId" ) ) );
    }

    private Object applicationExit( final Call call ) throws Exception
    {
        final Device device = requireDevice( call );
        device.serverSessionTime += Math.max( 0, number( call.post( "session" ) ) );
        return new JSONObject()
                .put( "session", number( call.post( "session" ) ) )
                .put( "allSession", device.serverSessionTime );
    }

    private Object online( final Call call ) throws Exception
    {
        requireDevice( call );
        return "OK";
    }

    @SuppressWarnings( "unchecked" )
    private Object addMetric( final Call call ) throws Exception
    {
        final Device device = requireDevice( call );
        final List<Map<String, Object>> metrics = new ArrayList<>();
        if( "1".equals( call.get.get( "multimetrics" ) ) )
        {
            final Object list = call.post.get( "metrics" );
            if( list instanceof Map )
                for( final Object metric : ( (Map<String, Object>) list ).values() )
                    if( metric instanceof Map )
                        metrics.add( (Map<String, Object>) metric );
        }
        else
        {
            final Map<String, Object> metric = new LinkedHashMap<>();
            for( final String key : new String[]{ "metricId", "value", "level", "objectId" } )
                if( call.get.containsKey( key ) )
                    metric.put( key, call.get.get( key ) );
            metrics.add( metric );
        }
        for( final Map<String, Object> metric : metrics )
            if( !metric.containsKey( "metricId" ) )
                throw new IllegalArgumentException( "metric without metricId" );
        device.metrics.addAll( metrics );
        return new JSONObject().put( "accepted", metrics.size() ).put( "total", device.metrics.size() );
    }

    @SuppressWarnings( "unchecked" )
    private Object tracking( final Call call ) throws Exception
    {
        final Device device = requireDevice( call );
        final Object tracking = call.post.get( "tracking" );
        if( !( tracking instanceof Map ) || ( (Map<?, ?>) tracking ).isEmpty() )
            throw new IllegalArgumentException( "no tracking params" );
        device.tracking.putAll( (Map<String, Object>) tracking );
        return "OK";
    }

    private Object userLogin( final Call call ) throws Exception
    {
        requireDevice( call );
        final Object userInfo = call.post.get( "user" );
        final Object userId = userInfo instanceof Map ? ( (Map<?, ?>) userInfo ).get( "userId" ) : null;
        if( !( userId instanceof String ) || ( (String) userId ).isEmpty() )
            throw new IllegalArgumentException( "no userId" );
        User user = m_users.get( userId );
        if( user == null )
        {
            user = new User();
            user.registerTime = call.time;
            m_users.put( (String) userId, user );
        }
        user.logins++;
        user.lastLogin = call.time;
        return userJson( (String) userId, user );
    }

    private Object userJsonData( final Call call ) throws Exception
    {
        final User user = requireUser( call, call.post( "userId" ) );
        final String json = call.post( "jsonDada" );
        if( json == null )
            throw new IllegalArgumentException( "no json data" );
        user.jsonData = json;
        return "OK";
    }

    private Object userCheater( final Call call ) throws Exception
    {
        final User user = requireUser( call, call.post( "userId" ) );
        final Object params = call.post.get( "params" );
        if( !( params instanceof Map ) )
            throw new IllegalArgumentException( "no cheater params" );
        final Map<String, Object> report = new LinkedHashMap<>();
        for( final Map.Entry<?, ?> entry : ( (Map<?, ?>) params ).entrySet() )
            report.put( String.valueOf( entry.getKey() ), entry.getValue() );
        report.put( "time", call.time );
        user.cheaterReports.add( report );
        return new JSONObject().put( "userId", call.post( "userId" ) ).put( "reports", user.cheaterReports.size() );
    }

    private Object crashReport( final Call call ) throws Exception
    {
        if( call.post( "exception" ) == null )
            throw new IllegalArgumentException( "no exception" );
        final Map<String, Object> report = new LinkedHashMap<>( call.post );
        report.put( "receivedAt", call.time );
        m_crashReports.add( report );
        return new JSONObject().put( "reports", m_crashReports.size() );
    }

    /** The server's data of the client: the logged-in user's record, or the device's when there is none. */
    private Object serverData( final Call call ) throws Exception
    {
        final Device device = requireDevice( call );
        final String userId = call.post( "userId" );
        final User user = userId != null ? m_users.get( userId ) : null;
        final JSONObject client = user != null ? userJson( userId, user ) : deviceJson( device );
        return new JSONObject().put( "client", client );
    }

    /** The address the request came from and its country as the server's table has it; "" when it has none. */
    private Object geoIpInfo( final Call call ) throws Exception
    {
        final String country = m_countries.get( call.remoteAddress );
        return new JSONObject().put( "ip", call.remoteAddress ).put( "countryCode", country != null ? country : "" );
    }

    private Object logToServer( final Call call ) throws Exception
    {
        final Device device = requireDevice( call );
        final String log = call.post( "log" );
        if( log == null )
            throw new IllegalArgumentException( "no log" );
        device.log.append( log );
        return new JSONObject().put( "received", log.length() ).put( "total", device.log.length() );
    }

    private Object cookieSend( final Call call ) throws Exception
    {
        final Device device = requireDevice( call );
        final Object cookie = call.post.get( "cookie" );
        if( cookie instanceof Map )
            for( final Object value : ( (Map<?, ?>) cookie ).values() )
                device.cookies.add( String.valueOf( value ) );
        return "OK";
    }

    // State.

    private Device deviceOf( final String openUDID )
    {
        Device device = m_devices.get( openUDID );
        if( device == null )
        {
            device = new Device();
            m_devices.put( openUDID, device );
        }
        return device;
    }

    private Device requireDevice( final Call call )
    {
        if( call.openUDID() == null || call.openUDID().isEmpty() )
            throw new IllegalArgumentException( "no openUDID" );
        return deviceOf( call.openUDID() );
    }

    private User requireUser( final Call call, final String userId )
    {
        requireDevice( call );
        final User user = userId != null ? m_users.get( userId ) : null;
        if( user == null )
            throw new IllegalArgumentException( "unknown user " + userId );
        return user;
    }

    private static JSONObject userJson( final String userId, final User user )
    {
        final JSONObject json = new JSONObject();
        try
        {
            json.put( "userId", userId )
                    .put( "registerTime", user.registerTime )
                    .put( "lastLogin", user.lastLogin )
                    .put( "logins", user.logins )
                    .put( "cheaterReports", user.cheaterReports.size() );
            if( user.jsonData != null )
                json.put( "jsonData", user.jsonData );
        }
        catch( org.json.JSONException e )
        {
            throw new IllegalStateException( e );
        }
        return json;
    }

    private static JSONObject deviceJson( final Device device )
    {
        final JSONObject json = new JSONObject();
        try
        {
            json.put( "runs", device.runs )
                    .put( "firstRun", device.firstRun )
                    .put( "lastSeen", device.lastSeen )
                    .put( "allSession", device.serverSessionTime )
                    .put( "metrics", new JSONArray( device.metrics ) )
                    .put( "tracking", new JSONObject( device.tracking ) )
                    .put( "logLength", device.log.length() );
        }
        catch( org.json.JSONException e )
        {
            throw new IllegalStateException( e );
        }
        return json;
    }

    private static int number( final String value )
    {
        try
        {
            return value == null ? 0 : Integer.parseInt( value );
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    static String md5( final String text ) throws Exception
    {
        final byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
        return String.format( "%032x", new BigInteger( 1, digest ) );
    }
}
