/*
 * Checks the analytics module that the SDK's start loads. AppsFlyer must be started with the dev
 * key from the game's GPBaseActivity, not anonymized, and with mrgs_total_session as its first
 * logged event. Every request on the legacy path must carry the same AppsFlyer id that the SDK
 * reports. sendEvent must then log the event with its values.
 */
package games.my.mrgs.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;
import com.GHL.server.SdkServer;
import com.appsflyer.AppsFlyerLib;
import com.sellevan.common.GPBaseActivity;

import games.my.mrgs.analytics.MRGSAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The analytics module as the SDK's start loads it (one start: one test). */
@RunWith( RobolectricTestRunner.class )
public class MRGSAnalyticsModuleTest
{
    @Test
    public void appsFlyerRunsWithTheGamesDevKeyAndTheSdkCarriesItsId() throws Exception
    {
        final Host host = Host.start();
        // Lets the start's requests reach the server before they are checked below.
        host.waitForServer( 500 );
        final Context context = RuntimeEnvironment.getApplication();
        final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        assertEquals( ( (GPBaseActivity) host.game() ).get_AppsFlyer_devKey(), appsFlyer.getDevKey() );
        assertTrue( appsFlyer.isStarted() );
        assertFalse( appsFlyer.isAnonymized() );
        // Index 0 is the first event logged since AppsFlyer started in this run.
        assertEquals( "mrgs_total_session", appsFlyer.getLoggedEvents().get( 0 ).name );

        // The SDK's provider of the AppsFlyer id: its requests carry it.
        final String id = appsFlyer.getAppsFlyerUID( context );
        assertEquals( id, MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId() );
        for( final SdkServer.Request r : host.server().received( LegacyHandler.PATH ) )
            assertEquals( r.note(), id, SdkServer.nest( r.formParams() ).get( "appsflyerId" ) );

        MRGSAnalytics.getInstance().sendEvent( "af_level_achieved", Map.of( "af_level", 3 ) );
        final List<AppsFlyerLib.LoggedEvent> events = appsFlyer.getLoggedEvents();
        // Only the last event is checked, because the start's events are still in the list.
        assertEquals( "af_level_achieved {af_level=3}", events.get( events.size() - 1 ).toString() );
        host.finish();
    }
}
