/*
 * Stand-in for the game SDK's (games.my.mrgs) servers, which can't be had: a small HTTP server on
 * the loopback address ("localhost"), on a port chosen at start, with no TLS. It keeps every
 * request it received (so that a run and the tests can show them) and hands each to the handler
 * registered for the longest matching path prefix; a handler answers from what the server received
 * and its own state. LegacyHandler answers the SDK's legacy signed protocol; the HTTP API's handler
 * sits beside it. The start and the tests point the SDK at url() with MRGService.setHost before the
 * game's activity is created.
 */
package com.GHL.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SdkServer
{
    /** Answers the requests of one path prefix. It may throw: the client then gets a 500. */
    public interface Handler
    {
        Response handle( Request request ) throws Exception;
    }

    /** A request as the server received it. */
    public static final class Request
    {
        public final String method;
        /** The path, e.g. "/legacy/". */
        public final String path;
        /** The raw (still encoded) query string, or "" when there is none. */
        public final String query;
        /** Header names in lower case. */
        public final Map<String, List<String>> headers;
        public final String body;
        /** Server time when it arrived, in Unix seconds. */
        public final int time;
        /** The address of the client, e.g. "127.0.0.1". */
        public final String remoteAddress;
        private volatile int m_status = 0;
        private volatile String m_note = "";

        Request( final String method, final String path, final String query, final Map<String, List<String>> headers, final String body, final int time, final String remoteAddress )
        {
            this.remoteAddress = remoteAddress;
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.time = time;
        }

        /** The first value of a header, or null. */
        public String header( final String name )
        {
            final List<String> values = headers.get( name.toLowerCase() );
            return values == null || values.isEmpty() ? null : values.get( 0 );
        }

        /** The query's parameters, decoded, in their order. */
        public Map<String, String> queryParams()
        {
            return parseForm( query );
        }

        /** The body's parameters when it is a form, decoded, in their order. */
        public Map<String, String> formParams()
        {
            return parseForm( body );
        }

        /** The status the server answered with; 0 while it is being handled. */
        public int status()
        {
            return m_status;
        }

        /** What the handler said the request was (e.g. its action); "" when it said nothing. */
        public String note()
        {
            return m_note;
        }

        @Override
        public String toString()
        {
            return method + " " + path + ( m_note.isEmpty() ? "" : " " + m_note ) + " -> " + m_status;
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response
    {
        public final int status;
        public final String contentType;
        public final String body;
        final String note;

        public Response( final int status, final String contentType, final String body, final String note )
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? "" : body;
            this.note = note == null ? "" : note;
        }

        public static Response json( final int status, final String json, final String note )
        {
            return new Response( status, "application/json; charset=utf-8", json, note );
        }

        /** An answer of the HTTP API: {"action", "currentTime", "response"}. */
        public static Response answer( final String action, final Object response, final String note ) throws JSONException
        {
            final JSONObject json = new JSONObject()
                    .put( "action", action )
                    .put( "currentTime", currentTime() )
                    .put( "response", response );
            return json( 200, json.toString(), note );
        }

        /** An error of the HTTP API: {"error", "error_description"}. */
        public static Response error( final int status, final String error, final String description, final String note ) throws JSONException
        {
            return json( status, new JSONObject().put( "error", error ).put( "error_description", description ).toString(), note + " " + error );
        }

        public static Response text( final int status, final String text, final String note )
        {
            return new Response( status, "text/plain; charset=utf-8", text, note );
        }
    }

    private static final String LOOPBACK_NAME = "localhost";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer m_server;
    private final ExecutorService m_executor;
    private final String m_host;
    private final Map<String, Handler> m_handlers = new TreeMap<>();
    private final List<Request> m_received = new ArrayList<>();
    private volatile PrintStream m_echo = null;

    private SdkServer( final HttpServer server, final ExecutorService executor )
    {
        m_server = server;
        m_executor = executor;
        m_host = LOOPBACK_NAME + ":" + server.getAddress().getPort();
    }

    /**
     * Starts a server on the loopback address that "localhost" names (the one clients reach by that
     * name, which the app's network security config lets it reach without TLS), on a free port,
     * with no handler yet.
     */
    public static SdkServer start() throws IOException
    {
        final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getByName( LOOPBACK_NAME ), 0 ), 0 );
        final ExecutorService executor = Executors.newCachedThreadPool( runnable -> {
            final Thread thread = new Thread( runnable, "SdkServer" );
            thread.setDaemon( true );
            return thread;
        } );
        final SdkServer sdkServer = new SdkServer( server, executor );
        server.createContext( "/", sdkServer::exchange );
        server.setExecutor( executor );
        server.start();
        return sdkServer;
    }

    public void stop()
    {
        m_server.stop( 0 );
        m_executor.shutdownNow();
    }

    /** The authority clients connect to, e.g. "localhost:41234". */
    public String host()
    {
        return m_host;
    }

    /** The base URL, "http://" + host(). */
    public String url()
    {
        return "http://" + m_host;
    }

    /** Requests under prefix go to handler; of several matching prefixes the longest wins. */
    public void handle( final String prefix, final Handler handler )
    {
        synchronized( m_handlers )
        {
            m_handlers.put( prefix, handler );
        }
    }

    /** Prints one line per answered request to out (null stops it), e.g. for the start. */
    public void echo( final PrintStream out )
    {
        m_echo = out;
    }

    /** Every request received so far, oldest first. */
    public List<Request> received()
    {
        synchronized( m_received )
        {
            return new ArrayList<>( m_received );
        }
    }

    /** The requests received so far whose path starts with prefix, oldest first. */
    public List<Request> received( final String prefix )
    {
        final List<Request> result = new ArrayList<>();
        for( final Request request : received() )
            if( request.path.startsWith( prefix ) )
                result.add( request );
        return result;
    }

    /** Forgets the requests received so far (the handlers keep their state). */
    public void clearReceived()
    {
        synchronized( m_received )
        {
            m_received.clear();
        }
    }

    /** An endpoint without its slashes: "event/custom/" and "/event/custom" both give "event/custom". */
    public static String action( final String endpoint )
    {
        String action = endpoint;
        while( action.startsWith( "/" ) )
            action = action.substring( 1 );
        while( action.endsWith( "/" ) )
            action = action.substring( 0, action.length() - 1 );
        return action;
    }

    /** A new random token: count random bytes in lower-case hex. */
    public static String randomHex( final int count )
    {
        final byte[] bytes = new byte[count];
        RANDOM.nextBytes( bytes );
        return HexFormat.of().formatHex( bytes );
    }

    /** The server's clock, in Unix seconds. */
    public static int currentTime()
    {
        return (int)( System.currentTimeMillis() / 1000L );
    }

    /** Decodes "a=1&b%5B0%5D=x" into {a=1, b[0]=x}, keeping the order; a repeated key keeps its last value. */
    public static Map<String, String> parseForm( final String form )
    {
        final Map<String, String> result = new LinkedHashMap<>();
        if( form == null || form.isEmpty() )
            return result;
        for( final String pair : form.split( "&" ) )
        {
            if( pair.isEmpty() )
                continue;
            final int index = pair.indexOf( '=' );
            result.put( decode( index >= 0 ? pair.substring( 0, index ) : pair ), index >= 0 ? decode( pair.substring( index + 1 ) ) : "" );
        }
        return result;
    }

    /**
     * Nests form keys written with brackets: {"a[b]": "1", "c[0][d]": "2"} gives {a: {b: 1}, c: {0: {d: 2}}}.
     * Lists thus come as maps keyed "0", "1", ...
     */
    @SuppressWarnings( "unchecked" )
    public static Map<String, Object> nest( final Map<String, String> flat )
    {
        final Map<String, Object> result = new LinkedHashMap<>();
        for( final Map.Entry<String, String> entry : flat.entrySet() )
        {
            final List<String> parts = new ArrayList<>();
            final String key = entry.getKey();
            final int open = key.indexOf( '[' );
            if( open <= 0 || !key.endsWith( "]" ) )
                parts.add( key );
            else
            {
                parts.add( key.substring( 0, open ) );
                Collections.addAll( parts, key.substring( open + 1, key.length() - 1 ).split( "\\]\\[", -1 ) );
            }
            Map<String, Object> map = result;
            for( int i = 0; i < parts.size() - 1; i++ )
            {
                Object next = map.get( parts.get( i ) );
                if( !( next instanceof Map ) )
                {
                    next = new LinkedHashMap<String, Object>();
                    map.put( parts.get( i ), next );
                }
                map = (Map<String, Object>) next;
            }
            map.put( parts.get( parts.size() - 1 ), entry.getValue() );
        }
        return result;
    }

    private static String decode( final String value )
    {
        try
        {
            return URLDecoder.decode( value, "UTF-8" );
        }
        catch( UnsupportedEncodingException | IllegalArgumentException e )
        {
            return value;
        }
    }

    private Handler handlerFor( final String path )
    {
        synchronized( m_handlers )
        {
            Handler found = null;
            int length = -1;
            for( final Map.Entry<String, Handler> entry : m_handlers.entrySet() )
                if( path.startsWith( entry.getKey() ) && entry.getKey().length() > length )
                {
                    found = entry.getValue();
                    length = entry.getKey().length();
                }
            return found;
        }
    }

    private void exchange( final HttpExchange exchange ) throws IOException
    {
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        for( final Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet() )
            headers.put( entry.getKey().toLowerCase(), new ArrayList<>( entry.getValue() ) );
        final String query = exchange.getRequestURI().getRawQuery();
        final Request request = new Request( exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                query == null ? "" : query, Collections.unmodifiableMap( headers ),
                new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ), currentTime(),
                exchange.getRemoteAddress().getAddress().getHostAddress() );
        synchronized( m_received )
        {
            m_received.add( request );
        }

        Response response;
        final Handler handler = handlerFor( request.path );
        if( handler == null )
            response = Response.text( 404, "no handler for " + request.path, "" );
        else
        {
            try
            {
                response = handler.handle( request );
            }
            catch( Exception e )
            {
                response = Response.text( 500, String.valueOf( e ), "" );
            }
        }

        request.m_note = response.note;
        request.m_status = response.status;
        final PrintStream echo = m_echo;
        if( echo != null )
            echo.println( "[sdk-server] " + request );

        final byte[] bytes = response.body.getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", response.contentType );
        exchange.sendResponseHeaders( response.status, bytes.length == 0 ? -1 : bytes.length );
        if( bytes.length > 0 )
        {
            try( OutputStream out = exchange.getResponseBody() )
            {
                out.write( bytes );
            }
        }
        exchange.close();
    }
}
