/*
 * Checks that Activity hands lifecycle callbacks, string requests and activity results to
 * registered PlatformExtension instances, driven through the Host launcher. Two Recorder
 * extensions are registered once in a static block, so both tests share them and their event
 * lists. Each test clears those lists before the calls it checks. The lifecycle test expects both
 * extensions to see the same six callbacks in order. The request test shows that a request or a
 * result stops at the first extension that claims it.
 */
package com.jalsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import com.GHL.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class ActivityTest
{
    /** Registered once for the whole run, as the game's own extensions are. */
    static final class Recorder extends PlatformExtension
    {
        /**
         * Prefix of each answer to "TestRequest", showing which recorder handled it; "first" with
         * data "x" gives "first:x".
         */
        final String answer;
        /**
         * Callback names in the order received; tests compare the whole list, so any extra event
         * would break them.
         */
        final List<String> events = new ArrayList<>();

        Recorder( final String answer )
        {
            this.answer = answer;
        }

        @Override
        public String process( final Activity activity, final String ext, final String data )
        {
            // Null means not handled; the test shows that Activity then tries the next extension,
            // and a request no extension takes comes back null.
            return ext.equals( "TestRequest" ) ? answer + ":" + data : null;
        }

        @Override
        public boolean onActivityResult( final Activity activity, final int requestCode, final int resultCode, final Intent data )
        {
            events.add( "result " + requestCode );
            // Only code 7 is claimed, so code 8 goes on to the second recorder while code 7 stops
            // at the first.
            return requestCode == 7;
        }

        @Override
        public void onActivityCreated( final Activity activity, final Bundle savedInstanceState ) { events.add( "created" ); }
        @Override
        public void onActivityStarted( final Activity activity ) { events.add( "started" ); }
        @Override
        public void onActivityResumed( final Activity activity ) { events.add( "resumed" ); }
        @Override
        public void onActivityPaused( final Activity activity ) { events.add( "paused" ); }
        @Override
        public void onActivityStopped( final Activity activity ) { events.add( "stopped" ); }
        @Override
        public void onActivityDestroyed( final Activity activity ) { events.add( "destroyed" ); }
    }

    static final Recorder first = new Recorder( "first" );
    static final Recorder second = new Recorder( "second" );

    /**
     * Registration order decides which recorder is asked first; "first" is registered before
     * "second".
     */
    static
    {
        Activity.registerPlatformExtension( first );
        Activity.registerPlatformExtension( second );
    }

    @Test
    public void startReachesEveryExtensionThroughTheLifecycle() throws Exception
    {
        // The lists are static and may hold events from an earlier test, so they are emptied
        // before the host starts.
        first.events.clear();
        second.events.clear();
        final Host host = Host.start();
        // finish has to run before the assertions, because paused, stopped and destroyed only come
        // from it.
        host.finish();
        final List<String> expected = List.of( "created", "started", "resumed", "paused", "stopped", "destroyed" );
        assertEquals( expected, first.events );
        assertEquals( expected, second.events );
    }

    @Test
    public void requestsAndResultsGoToTheFirstExtensionThatTakesThem() throws Exception
    {
        final Host host = Host.start();
        // Both recorders would answer "TestRequest", yet only the first one's answer comes back.
        assertEquals( "first:x", host.request( "TestRequest", "x" ) );
        assertNull( host.request( "NoSuchRequest", "x" ) );

        // Drops the created, started and resumed events left by Host.start, so that only the
        // results are compared.
        first.events.clear();
        second.events.clear();
        // Result 7 is claimed by the first recorder and never reaches the second; result 8 reaches
        // both.
        host.game().onActivityResult( 7, android.app.Activity.RESULT_OK, null );
        host.game().onActivityResult( 8, android.app.Activity.RESULT_OK, null );
        assertEquals( List.of( "result 7", "result 8" ), first.events );
        assertEquals( List.of( "result 8" ), second.events );
        host.finish();
    }
}
