/*
 * Drives the Play Games requests through Host.request and checks both the direct answer and the
 * later "nativeResponse" messages that Host.received collects. Stored scores and unlocked
 * achievements are read back through StandInGamesRecord for the application context. Each test
 * begins with a logout followed by a drain of the messages. Calls that finish later answer
 * "progress" at once and send their outcome afterwards, while failed calls send nothing late.
 * Screens opened by GPSShowUI are checked through host.top and closed with host.back.
 */
package com.jalsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.GHL.launcher.Host;
import com.google.android.gms.games.StandInGamesListActivity;
import com.google.android.gms.games.StandInGamesRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith( RobolectricTestRunner.class )
public class PlayGamesTest
{
    private Context context;
    private Host host;

    /** Starts the app signed out: the extensions are static and may keep an earlier sign-in. */
    @Before
    public void start() throws Exception
    {
        host = Host.start();
        context = RuntimeEnvironment.getApplication();
        // Logging out and then draining received() leaves no sign-in and no leftover message for
        // the test's first check.
        host.request( "GPSLogout", "" );
        host.received();
    }

    @After
    public void finish()
    {
        host.finish();
    }

    /**
     * Signs in with "force_ui" and joins the late messages with commas, so a single success reads
     * "nativeResponse GPSLogin success".
     */
    private String signIn()
    {
        assertEquals( "progress", host.request( "GPSLogin", "force_ui" ) );
        return String.join( ",", host.received() );
    }

    @Test
    public void signedInPlayerSendsScoresAchievementsAndGetsFriendsAndScreens() throws Exception
    {
        assertEquals( "nativeResponse GPSLogin success", signIn() );
        final JSONObject player = new JSONObject( host.request( "GPSGetPlayer", "" ) );
        assertEquals( StandInGamesRecord.playerId( context ), player.getString( "id" ) );

        assertEquals( "success", host.request( "GPSSendScores", "{\"lb_main\":1500,\"lb_week\":20}" ) );
        // Scores come back as longs keyed by leaderboard id, e.g. 1500 for "lb_main".
        assertEquals( Map.of( "lb_main", 1500L, "lb_week", 20L ), StandInGamesRecord.scores( context ) );
        assertEquals( "success", host.request( "GPSSendAchievements", "{\"first\":100,\"half\":40}" ) );
        // With the values 100 and 40, only the achievement sent with 100 counts as unlocked.
        assertEquals( Set.of( "first" ), StandInGamesRecord.unlockedAchievements( context ) );

        assertEquals( "progress", host.request( "GPSGetFriends", "" ) );
        final List<String> late = host.received();
        assertEquals( 1, late.size() );
        // The friend list is the JSON array that follows the "nativeResponse GPSGetFriends "
        // prefix.
        final JSONArray friends = new JSONArray( late.get( 0 ).substring( "nativeResponse GPSGetFriends ".length() ) );
        assertTrue( friends.length() > 0 && friends.getJSONObject( 0 ).has( "id" ) && friends.getJSONObject( 0 ).has( "name" ) );

        assertEquals( "success", host.request( "GPSShowUI", "achievements" ) );
        // Each screen opens as a StandInGamesListActivity; back closes it so the next request
        // starts from the game.
        assertTrue( host.top() instanceof StandInGamesListActivity );
        host.back();
        assertEquals( "success", host.request( "GPSShowUI", "leaderboards" ) );
        assertTrue( host.top() instanceof StandInGamesListActivity );
        host.back();

        assertEquals( "success", host.request( "GPSLogout", "" ) );
        assertEquals( List.of( "nativeResponse GPSLogout success" ), host.received() );
        // After logout the player is null again, unlike the "failed" that other requests return.
        assertNull( host.request( "GPSGetPlayer", "" ) );
    }

    @Test
    public void notSignedInOrBadJsonFails() throws Exception
    {
        assertNull( host.request( "GPSGetPlayer", "" ) );
        assertEquals( "failed", host.request( "GPSSendScores", "{\"lb_main\":1}" ) );
        assertEquals( "failed", host.request( "GPSSendAchievements", "{\"first\":100}" ) );
        assertEquals( "failed", host.request( "GPSGetFriends", "" ) );
        // None of the failed requests leaves a late message.
        assertEquals( List.of(), host.received() );

        signIn();
        // Each bad call fails as a whole: no score or achievement is stored, as the empty map and
        // set show.
        assertEquals( "failed", host.request( "GPSSendScores", "not json" ) );
        assertEquals( "failed", host.request( "GPSSendAchievements", "{\"first\":\"done\"}" ) );
        assertEquals( Map.of(), StandInGamesRecord.scores( context ) );
        assertEquals( Set.of(), StandInGamesRecord.unlockedAchievements( context ) );
    }

    @Test
    public void failedSilentSignInNeedsTheUiThenSilentWorks() throws Exception
    {
        // Empty data asks for a silent sign-in, which fails while no UI sign-in has happened.
        assertEquals( "progress", host.request( "GPSLogin", "" ) );
        assertEquals( List.of( "nativeResponse GPSLogin failed" ), host.received() );
        assertNull( host.request( "GPSGetPlayer", "" ) );
        assertEquals( "nativeResponse GPSLogin success", signIn() );
        // Once the UI sign-in has succeeded, the silent one succeeds too.
        assertEquals( "progress", host.request( "GPSLogin", "" ) );
        assertEquals( List.of( "nativeResponse GPSLogin success" ), host.received() );
    }

    @Test
    public void noSignInWithoutPlayServices() throws Exception
    {
        // With the Play Services package removed, login fails at once and shows a dialog instead
        // of sending a late answer.
        shadowOf( context.getPackageManager() ).removePackage( "com.google.android.gms" );
        assertEquals( "failed", host.request( "GPSLogin", "force_ui" ) );
        assertTrue( ShadowDialog.getLatestDialog().isShowing() );
        assertEquals( List.of(), host.received() );
    }
}
