/*
 * The start of the app (see README): Android's part through Host, then a stand-in for the native
 * game. It reads the engine's requests from standard input, one a line, hands each to the running
 * activity as the engine does through JNI, and prints each answer. What the engine library
 * receives back (nativeResponse and the other natives) the engine stand-in prints on standard
 * error as it arrives.
 *
 *   NAME DATA            processPlatformExtension(NAME, DATA); DATA is the rest of the line
 *   :back                the user presses back on the screen in front
 *   # ...                a comment
 *
 * Run by JUnit on Robolectric; it is no test.
 */
package com.GHL.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith( RobolectricTestRunner.class )
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        final Host host = Host.start();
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
        host.finish();
        host.received();
        System.out.println( "finished" );
    }

    private static String command( final Host host, final String line ) throws Exception
    {
        final int space = line.indexOf( ' ' );
        final String name = space < 0 ? line : line.substring( 0, space );
        final String data = space < 0 ? "" : line.substring( space + 1 ).trim();
        switch( name )
        {
            case ":back":
                host.back();
                return "back on " + host.top().getClass().getSimpleName();
            default:
                if( name.startsWith( ":" ) )
                    return "unknown command " + name;
                return host.game().processPlatformExtension( name, data );
        }
    }
}
