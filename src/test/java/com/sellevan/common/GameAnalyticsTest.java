/*
 * Checks the Firebase, advertising id and app review calls of GPActivity. The country is set to
 * "DE" once for the class, so the ad id and app instance id answer "pending" until consent is
 * given through host.navigate. Logged events are read back from the FirebaseAnalytics instance.
 * The outcome of the review flow is read from the late messages the engine receives.
 */
package com.sellevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.GHL.launcher.Host;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class GameAnalyticsTest
{
    private Host host;

    @BeforeClass
    public static void inTheEu()
    {
        // The agreement is due, so the game waits for the user's consent.
        System.setProperty( "sdk.country", "DE" );
    }

    @Before
    public void start() throws Exception
    {
        host = Host.start();
        host.received();
    }

    @After
    public void finish()
    {
        host.finish();
    }

    @Test
    public void eventsKeepEachJsonTypeAndIdsFollowConsent() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        final GPActivity game = (GPActivity) host.game();
        game.registerFirebaseUser( "player-42" );
        // Each JSON value keeps its type in the Bundle: string, int, long beyond int range,
        // boolean and double, while the nested object "o" is dropped.
        game.sendFirebaseEvent( "level_up", "{\"s\":\"mage\",\"i\":3,\"l\":12345678901,\"b\":true,\"d\":12.5,\"o\":{\"x\":1}}" );
        final FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.getInstance( context ).getLoggedEvents().get( 0 );
        assertEquals( "level_up", event.name );
        // The user id given to registerFirebaseUser travels with the event.
        assertEquals( "player-42", event.userId );
        final Bundle p = event.params;
        assertEquals( "mage", p.get( "s" ) );
        assertEquals( Integer.valueOf( 3 ), p.get( "i" ) );
        assertEquals( Long.valueOf( 12345678901L ), p.get( "l" ) );
        assertEquals( Boolean.TRUE, p.get( "b" ) );
        assertEquals( Double.valueOf( 12.5 ), p.get( "d" ) );
        assertFalse( p.containsKey( "o" ) );

        // Before consent both ids answer "pending".
        assertEquals( "pending", game.getAdId() );
        assertEquals( "pending", game.getFirebaseAppInstanceId() );
        // A URL with "checkboxAgree" acts as the user agreeing; after it both ids equal what the
        // SDKs report.
        host.navigate( "about:blank?checkboxAgree" );
        assertEquals( AdvertisingIdClient.getAdvertisingIdInfo( context ).getId(), game.getAdId() );
        assertEquals( FirebaseAnalytics.getInstance( context ).getAppInstanceId().getResult(), game.getFirebaseAppInstanceId() );
        assertFalse( game.getFirebaseAppInstanceId().isEmpty() );
    }

    @Test
    public void limitedAdTrackingGivesNoAdId() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        // With limited ad tracking set, the ad id after consent is null instead of an id.
        context.getSharedPreferences( "ads_identifier_standin", Context.MODE_PRIVATE ).edit().putBoolean( "limit_ad_tracking", true ).commit();
        final GPActivity game = (GPActivity) host.game();
        host.navigate( "about:blank?checkboxAgree" );
        assertNull( game.getAdId() );
    }

    @Test
    public void reviewRunsAndAFailedFlowReachesTheEngine() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        final GPActivity game = (GPActivity) host.game();
        // showAppReview returns true once the flow starts; a flow that works sends the engine
        // nothing.
        assertTrue( game.showAppReview( 5 ) );
        host.settle();
        assertEquals( List.of(), host.received() );

        // Without the Play Store package the flow fails, and the engine gets
        // "onShowAppReviewFailed" with the same number that was passed in.
        shadowOf( context.getPackageManager() ).removePackage( "com.android.vending" );
        assertTrue( game.showAppReview( 6 ) );
        host.settle();
        assertEquals( List.of( "onShowAppReviewFailed 6" ), host.received() );
    }
}
