/*
 * Checks the remote config fetched at start, a change pushed to a listener, and the saved copy a
 * fresh instance reads. After the server's config gets disableAutotracking set to 1, updateConfig
 * delivers it to the listener. A new RemoteConfigImpl has no live config yet, but getLatestConfig
 * already returns the saved copy.
 */
package games.my.mrgs.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class RemoteConfigImplTest
{
    @Test
    public void theConfigFetchedAtStartReachesListenersAndSurvivesARestart() throws Exception
    {
        final Host host = Host.start();
        // Fetched at the start, as the server holds it.
        final MRGSRemoteConfig config = MRGSRemoteConfig.getInstance();
        // The start's fetch sends exactly this query string and nothing more.
        assertEquals( "mobTracking=0", host.server().received( "/api/YOUR_MRGS_APP_ID/config/" ).get( 0 ).query );
        assertEquals( host.game().getPackageName(), config.getConfig().getBundleId() );
        assertTrue( config.getConfig().isNewBillingAvailable() );
        assertFalse( config.getConfig().isAutoTrackingDisabled() );

        // A config changed on the server reaches the listeners.
        host.api().setConfig( host.api().config().put( "disableAutotracking", 1 ).toString() );
        final List<MRGSConfig> heard = new ArrayList<>();
        // Each delivered MRGSConfig is appended to heard.
        final MRGSRemoteConfig.OnUpdateConfigListener listener = heard::add;
        config.addOnUpdateConfigListener( listener );
        config.updateConfig();
        host.waitForServer( 500 );
        // Removed only after the answer arrived, so heard holds the update.
        config.removeOnUpdateConfigListener( listener );
        assertTrue( heard.get( 0 ).isAutoTrackingDisabled() );

        // After a restart, the saved config is there before the server answers.
        final RemoteConfigImpl restarted = new RemoteConfigImpl();
        // A fresh instance has fetched nothing itself, so only the saved copy is available.
        assertNull( restarted.getConfig() );
        assertTrue( restarted.getLatestConfig().isAutoTrackingDisabled() );
        assertEquals( host.game().getPackageName(), restarted.getLatestConfig().getBundleId() );
        host.finish();
    }
}
