/*
 * Checks Tracker's sending of custom events: twenty waiting events of about 40,000 bytes each go
 * in batches under 128 KiB, and events still waiting when the host finishes are sent then. It also
 * checks that default parameters reach an event, and that mrgs_custom_endpoint sends its
 * parameters to the endpoint named in mrgs_endpoint, without an eventName.
 */
package games.my.mrgs.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.GHL.launcher.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class TrackerTest
{
    @Test
    public void twentyWaitingEventsGoInBatchesOfAtMost128KiBAndTheRestWhenTheAppStops() throws Exception
    {
        final Host host = Host.start();
        // Nothing waits, and the minute until the next timed sending has just begun.
        Tracker.getInstance().flush();
        final Map<String, Object> big = Map.of( "pad", "x".repeat( 40_000 ) );
        // Nineteen waiting events are not sent, since the timed sending is a minute away; the
        // twentieth below sends them all.
        for( int i = 0; i < 19; i++ )
            MRGSTracker.trackEvent( "big", big );
        host.waitForServer( 1000 );
        assertEquals( List.of(), host.api().events( "event/custom/" ) );
        MRGSTracker.trackEvent( "big", big );
        host.waitForServer( 1000 );
        final List<Integer> sizes = new ArrayList<>();
        for( final List<JSONObject> batch : host.api().batches( "event/custom/" ) )
            sizes.add( batch.size() );
        Collections.sort( sizes );
        // Each event carries 40,000 characters of padding, so three fit under 131,072 bytes and a
        // fourth would pass it: 20 events make six batches of 3 and one of 2.
        assertEquals( List.of( 2, 3, 3, 3, 3, 3, 3 ), sizes );

        // Events that wait go when the app stops, each to its endpoint with its parameters.
        MRGSTracker.setDefaultEventParameters( Map.of( "build", "qa" ) );
        MRGSTracker.trackEvent( "level_up", Map.of( "level", 3 ) );
        MRGSTracker.trackEvent( "mrgs_custom_endpoint", Map.of( "mrgs_endpoint", "event/quest/", "quest", 7 ) );
        host.waitForServer( 1000 );
        // Cleared before anything is sent, yet level_up still carries build, so defaults are
        // attached when an event is tracked.
        MRGSTracker.setDefaultEventParameters( new HashMap<>() );
        assertEquals( 20, host.api().events( "event/custom/" ).size() );
        // Finishing the host is what sends the two waiting events, as the count going from 20 to
        // 21 shows.
        host.finish();
        final List<JSONObject> custom = host.api().events( "event/custom/" );
        assertEquals( 21, custom.size() );
        final JSONObject levelUp = custom.get( 20 );
        assertEquals( "level_up", levelUp.getString( "eventName" ) );
        assertEquals( 3, levelUp.getInt( "level" ) );
        assertEquals( "qa", levelUp.getString( "build" ) );
        // The device is known to the server by the OpenUDID that the event carries.
        assertNotNull( host.legacy().device( levelUp.getString( "openUDID" ) ) );
        final JSONObject quest = host.api().events( "event/quest/" ).get( 0 );
        assertEquals( 7, quest.getInt( "quest" ) );
        assertFalse( quest.has( "eventName" ) );
    }
}
