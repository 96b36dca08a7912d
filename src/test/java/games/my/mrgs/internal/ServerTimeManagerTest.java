/*
 * Checks that the SDK's server time advances with the device clock and snaps back to the server's
 * own time on its next answer. Idling the main looper an hour moves the device clock 3600 s while
 * the test server's clock stays put. A config update then brings an answer whose time overrides
 * the drifted value.
 */
package games.my.mrgs.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith( RobolectricTestRunner.class )
public class ServerTimeManagerTest
{
    @Test
    public void theServerTimeRunsWithTheDevicesClockUntilTheNextAnswerSetsIt() throws Exception
    {
        final Host host = Host.start();
        host.waitForServer( 500 );
        final int time = MRGService.getInstance().getServerTime();
        shadowOf( getMainLooper() ).idleFor( Duration.ofHours( 1 ) );
        // Allows 1 s of slack: time + 3600 plus or minus 1.
        assertEquals( time + 3600, MRGService.getInstance().getServerTime(), 1 );
        // The server's clock did not move on with the device's: its next answer sets the time back.
        MRGSRemoteConfig.getInstance().updateConfig();
        host.waitForServer( 500 );
        // Allows 2 s of slack against the server's current time.
        assertEquals( SdkServer.currentTime(), MRGService.getInstance().getServerTime(), 2 );
        host.finish();
    }
}
