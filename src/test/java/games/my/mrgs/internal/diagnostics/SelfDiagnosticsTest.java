package games.my.mrgs.internal.diagnostics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.GHL.launcher.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class SelfDiagnosticsTest
{
    @Test
    public void checksPassedInTimeSendNothingAndAFailedOneSendsItsEvent() throws Exception
    {
        final Host host = Host.start();
        // Every check of the start is due within three minutes; each passed in time.
        shadowOf( getMainLooper() ).idleFor( Duration.ofMinutes( 4 ) );
        host.waitForServer( 500 );
        assertEquals( List.of(), host.api().events( "event/stat/" ) );

        // The SDK subscribes to the lifecycle again, and no start of the app follows within a minute.
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 61 ) );
        host.finish();
        final List<JSONObject> events = host.api().events( "event/stat/" );
        assertEquals( 1, events.size() );
        final JSONObject event = events.get( 0 );
        assertEquals( "mrgs_sdk_self_diagnostic", event.getString( "customString1" ) );
        assertEquals( "tracking_sessions", event.getString( "customString2" ) );
        assertTrue( event.getJSONObject( "customParams" ).getJSONObject( "application_run" ).getBoolean( "request_called" ) );
    }
}
