/*
 * Exercises VideoAdPlatformExtension through requests the Host forwards, checking each answer
 * ("success", "failed" or null), the nativeResponse events sent to the engine and the settings
 * IronSource reports. setUp() clears earlier events, sets up for user-1 and expects the ready
 * events for both the rewarded video (video_ad_*) and the interstitial (video_is_*). Each test
 * then reads events through events(), which drains them in order and shortens JSON payloads,
 * except on rewards, to the event name.
 */
package com.sellevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.GHL.launcher.Host;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class VideoAdPlatformExtensionTest
{
    /**
     * This is the prefix of a reward line. Lines that start with it keep their JSON in events(),
     * so the tests can compare reward contents.
     */
    private static final String REWARD = "nativeResponse video_ad_reward2 ";

    /** What the engine got, as "name payload", with JSON payloads left out except rewards. */
    private static List<String> events( final Host host )
    {
        final List<String> res = new ArrayList<>();
        for( final String line : host.received() )
        {
            // Each received line is taken to begin with "nativeResponse "; a shorter line would
            // make substring throw.
            final String s = line.substring( "nativeResponse ".length() );
            // For example, "nativeResponse video_ad_info {...}" becomes "video_ad_info", while a
            // reward line stays "video_ad_reward2 {...}". Lines without " {", such as
            // "video_ad_ready true", pass through whole.
            res.add( s.contains( " {" ) && !line.startsWith( REWARD ) ? s.substring( 0, s.indexOf( " {" ) ) : s );
        }
        return res;
    }

    private static Host setUp() throws Exception
    {
        final Host host = Host.start();
        // Drains the start's own events, so the list checked below holds only what setup sent.
        host.received();
        assertEquals( "success", host.request( "video_ad_setup", "user-1" ) );
        assertEquals( "user-1", IronSource.getUserId() );
        assertEquals( List.of( "video_ad_info", "video_ad_ready true", "video_is_info", "video_is_ready true" ), events( host ) );
        return host;
    }

    @Test
    public void setupThenRewardedVideoAndInterstitialSendTheirEvents() throws Exception
    {
        final Host host = setUp();
        // Readiness is asked both with no placement and with a named one.
        assertEquals( "success", host.request( "is_video_ad_ready", null ) );
        assertEquals( "success", host.request( "is_video_ad_ready", "extra_life" ) );
        assertEquals( "success", host.request( "show_video_ad2", "{\"id\":1,\"placement\":\"extra_life\"}" ) );
        // Expected order: open, impression, not ready, then the reward with the request's id and
        // placement plus adType and the reward fields, then close. After that a new load reports
        // info and ready again.
        assertEquals( List.of( "video_ad_event video_did_open", "video_ad_impression", "video_ad_ready false",
                "video_ad_reward2 {\"id\":1,\"placement\":\"extra_life\",\"adType\":\"video\",\"placementName\":\"extra_life\",\"rewardName\":\"Life\",\"rewardAmount\":1}",
                "video_ad_event video_did_close", "video_ad_info", "video_ad_ready true" ), events( host ) );

        assertEquals( "success", host.request( "show_interstitial", "{\"id\":2}" ) );
        // For the interstitial the reward2 event comes after the close and carries only id and
        // adType, with no reward fields.
        assertEquals( List.of( "video_is_event video_did_open", "video_ad_impression", "video_is_event video_did_close",
                "video_ad_reward2 {\"id\":2,\"adType\":\"interstitial\"}", "video_is_info", "video_is_ready true" ), events( host ) );
        host.finish();
    }

    @Test
    public void cappedOrMissingPlacementsAndCheckOfTheStoredRequest() throws Exception
    {
        final Host host = setUp();
        // Set up again, as for another user: each impression below still reaches the engine once.
        assertEquals( "success", host.request( "video_ad_setup", "user-2" ) );
        assertEquals( "success", host.request( "show_video_ad2", "{\"id\":1,\"placement\":\"extra_life\"}" ) );
        // Two setups still yield one impression event for one show.
        assertEquals( 1, events( host ).stream().filter( e -> e.equals( "video_ad_impression" ) ).count() );
        // extra_life allows one show a session.
        assertNull( host.request( "is_video_ad_ready", "extra_life" ) );
        assertNull( host.request( "show_video_ad2", "{\"id\":2,\"placement\":\"extra_life\"}" ) );
        assertEquals( List.of(), events( host ) );
        // check_video_ad sends the stored request once.
        assertEquals( "success", host.request( "check_video_ad", null ) );
        // The stored request is the refused one, id 2, sent with adType but without reward name or
        // amount.
        assertEquals( List.of( "video_ad_reward2 {\"id\":2,\"placement\":\"extra_life\",\"adType\":\"video\"}" ), events( host ) );
        // The stored request went out once, so a second check sends nothing.
        assertEquals( "success", host.request( "check_video_ad", null ) );
        assertEquals( List.of(), events( host ) );
        // The ad service knows no such placement.
        assertEquals( "success", host.request( "show_video_ad2", "{\"id\":3,\"placement\":\"no_such\"}" ) );
        // The code and message come from the ad service's failure for the unknown placement.
        assertEquals( List.of( "video_ad_error errorCode=3, errorMessage=unknown placement no_such" ), events( host ) );
        // clear_video_ad drops any stored request, so the check that follows sends nothing.
        assertEquals( "success", host.request( "clear_video_ad", null ) );
        assertEquals( "success", host.request( "check_video_ad", null ) );
        assertEquals( List.of(), events( host ) );
        // The engine drops the request while an interstitial is open: it closes with no reward.
        host.game().processPlatformExtension( "show_interstitial", "{\"id\":4}" );
        host.game().processPlatformExtension( "clear_video_ad", null );
        host.settle();
        // No reward2 follows the interstitial's close, because the request was cleared while the
        // interstitial was open.
        assertEquals( List.of( "video_is_event video_did_open", "video_ad_impression", "video_is_event video_did_close",
                "video_is_info", "video_is_ready true" ), events( host ) );
        host.finish();
    }

    @Test
    public void showBeforeSetupAnswersNull()
    {
        // Built by hand and never set up, with a null activity: both readiness and show answer
        // null.
        final VideoAdPlatformExtension ext = new VideoAdPlatformExtension( "key" );
        assertNull( ext.process( null, "is_video_ad_ready", null ) );
        assertNull( ext.process( null, "show_video_ad2", "{\"id\":1}" ) );
    }

    @Test
    public void settingsReachTheAdServiceAndBadJsonFails() throws Exception
    {
        final Host host = Host.start();
        assertEquals( "success", host.request( "video_ad_set_debug", "true" ) );
        assertEquals( true, IronSource.getAdaptersDebug() );
        assertEquals( "success", host.request( "is_set_consent", "true" ) );
        assertEquals( Boolean.TRUE, IronSource.getConsent() );
        // Metadata values reach IronSource as strings, so the number 3 is read back as "3".
        assertEquals( "success", host.request( "is_set_metadata", "{\"is_child_directed\":\"false\",\"level\":3}" ) );
        assertEquals( "3", IronSource.getMetaData().get( "level" ) );
        // A payload that is not JSON answers "failed".
        assertEquals( "failed", host.request( "is_set_metadata", "level=3" ) );

        final String customs = "{\"a\":\"1\",\"b\":\"2\",\"c\":\"3\",\"d\":\"4\",\"e\":\"5\",\"f\":\"6\"}";
        assertEquals( "success", host.request( "is_set_segment", "{\"segment_name\":\"whales\",\"custom_params\":" + customs + "}" ) );
        assertEquals( "whales", IronSource.getSegment().getSegmentName() );
        final Map<String, String> kept = IronSource.getSegment().getCustoms();
        // Six custom params are given and five are kept.
        assertEquals( 5, kept.size() );
        // A segment without custom_params, or one that is not JSON, fails and leaves the earlier
        // segment "whales" in place.
        assertEquals( "failed", host.request( "is_set_segment", "{\"segment_name\":\"minnows\"}" ) );
        assertEquals( "failed", host.request( "is_set_segment", "whales" ) );
        assertEquals( "whales", IronSource.getSegment().getSegmentName() );
        host.finish();
    }
}
