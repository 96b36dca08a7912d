/*
 * The start of the app (see README): Android's part through Host, then a stand-in for the native
 * game. It reads the engine's requests from standard input, one a line, hands each to the running
 * activity as the engine does through JNI, and prints each answer. What the engine library
 * receives back (nativeResponse and the other natives) the engine stand-in prints on standard
 * error as it arrives.
 *
 *   NAME DATA            processPlatformExtension(NAME, DATA); DATA is the rest of the line
 *   :METHOD ARGS         another method that the engine calls (see README)
 *   :back ...            what the user or another app does (see README)
 *   # ...                a comment
 *
 * Run by JUnit on Robolectric; it is no test.
 */
package com.GHL.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.net.Uri;

import com.sellevan.common.BaseActivity;
import com.sellevan.common.GPActivity;
import com.sellevan.common.InstallReceiver;
import com.sellevan.common.WebViewActivity;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith( RobolectricTestRunner.class )
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        final Host host = Host.start( System.err );
        System.out.println( "started " + host.game().getClass().getName() + "; type requests, one a line" );
        final BufferedReader in = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
        String line;
        while( ( line = in.readLine() ) != null )
        {
            line = line.trim();
            if( line.isEmpty() || line.startsWith( "#" ) )
                continue;
            try
            {
                System.out.println( "< " + command( host, line ) );
            }
            catch( Exception e )
            {
                System.out.println( "< error: " + e );
            }
            host.settle();
            host.received();
        }
        // The SDK sends the session's end within its sender's next round.
        host.finish( 6000 );
        host.received();
        System.out.println( "finished" );
    }

    private static String command( final Host host, final String line ) throws Exception
    {
        final int space = line.indexOf( ' ' );
        final String name = space < 0 ? line : line.substring( 0, space );
        final String data = space < 0 ? "" : line.substring( space + 1 ).trim();
        final GPActivity game = (GPActivity) host.game();
        final String[] args = data.split( "\\|", -1 );
        switch( name )
        {
            // Other methods that the engine calls through JNI.
            case ":showAppReview":
                return String.valueOf( game.showAppReview( Long.parseLong( data ) ) );
            case ":sendFirebaseEvent":
                game.sendFirebaseEvent( args[ 0 ], args[ 1 ] );
                return "sent";
            case ":registerFirebaseUser":
                game.registerFirebaseUser( data );
                return "registered";
            case ":getAdId":
                return game.getAdId();
            case ":getFirebaseAppInstanceId":
                return game.getFirebaseAppInstanceId();
            case ":AsyncPopup.show":
                s_popup = call( "com.sellevan.common.AsyncPopup", "show", null,
                        new Class<?>[] { BaseActivity.class, String.class, String.class, String.class, String.class, long.class },
                        game, args[ 0 ], args[ 1 ], args[ 2 ], args[ 3 ].isEmpty() ? null : args[ 3 ], Long.parseLong( args[ 4 ] ) );
                return "shown";
            case ":AsyncPopup.dismiss":
            case ":AsyncPopup.dismissFromGame":
                call( "com.sellevan.common.AsyncPopup", name.substring( 12 ), s_popup, new Class<?>[ 0 ] );
                return "dismissed";
            case ":WebViewActivity.start":
                WebViewActivity.start( game, args[ 0 ], Integer.parseInt( args[ 1 ] ) );
                return "started";
            case ":InstallReceiver.getData":
                return InstallReceiver.getData( game );
            case ":InstallReceiver.clearData":
                InstallReceiver.clearData( game );
                return "cleared";
            case ":ErrorReportGenerator.generateFileName":
                return (String) call( "com.sellevan.common.ErrorReportGenerator", "generateFileName", null, new Class<?>[] { String.class }, data );
            case ":ErrorReportGenerator.writeArchive":
                return String.valueOf( call( "com.sellevan.common.ErrorReportGenerator", "writeArchive", null,
                        new Class<?>[] { Context.class, Uri.class }, game, Uri.parse( data ) ) );

            // What the user, the device or another app does.
            case ":back":
                host.back();
                return "back on " + host.top().getClass().getSimpleName();
            case ":dialog":
                return host.pressDialogButton( data );
            case ":navigate":
                return host.navigate( data );
            case ":page":
                return host.page();
            case ":menu":
                return host.selectMenuItem( data );
            case ":referrer":
                return host.sendReferrer( data );
            case ":logs":
                return host.askForLogs( args[ 0 ], args[ 1 ], args.length > 2 ? data.substring( args[ 0 ].length() + args[ 1 ].length() + 2 ) : "" );
            case ":file":
                return host.writeFile( args[ 0 ], args[ 1 ] );
            case ":fb-friend":
                com.facebook.StandInStore.addFriend( game, args[ 0 ], args[ 1 ], Boolean.parseBoolean( args[ 2 ] ) );
                return "friend " + args[ 1 ];
            case ":fb-applink":
                com.facebook.StandInStore.setDeferredAppLink( game, Uri.parse( data ) );
                return "deferred link " + data;
            default:
                final String sdk = SdkCommands.command( host, name, data, args );
                if( sdk != null )
                    return sdk;
                if( name.startsWith( ":" ) )
                    return "unknown command " + name;
                return game.processPlatformExtension( name, data );
        }
    }

    private static Object s_popup;

    /** A method as native code calls it, whatever its Java access. */
    private static Object call( final String type, final String method, final Object target, final Class<?>[] types, final Object... args ) throws Exception
    {
        final Method m = Class.forName( type ).getDeclaredMethod( method, types );
        m.setAccessible( true );
        try
        {
            return m.invoke( target, args );
        }
        catch( InvocationTargetException e )
        {
            throw (Exception) e.getCause();
        }
    }
}
