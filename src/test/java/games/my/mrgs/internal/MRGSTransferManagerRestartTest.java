/*
 * Checks that requests a previous run saved are sent at the next start. Two queued maps are added
 * to the sending buffer, which is saved and then cleared before the host starts. The server must
 * then receive the Tracking request with its payload. The LogToServer request, marked NOT_STORE in
 * its sending params, must not be among the requests sent.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;

import games.my.mrgs.MRGSMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A new process: the queue that the last one saved goes out at the start. */
@RunWith( RobolectricTestRunner.class )
public class MRGSTransferManagerRestartTest
{
    /** A queued request as the sender keeps it. */
    private static MRGSMap queued( final String action, final MRGSMap post, final MRGSMap sendingParams )
    {
        // Uses the game activity's app id, so the queued GET params carry the same app id as the
        // game.
        final String appId = new com.sellevan.defense.Activity().get_MRGS_appId();
        // The GET params (action and appId) and the POST params are nested under params, and that
        // map is wrapped with a status entry.
        final MRGSMap params = new MRGSMap( "GET", new MRGSMap( "action", action ).addObject( "appId", appId ) ).addObject( "POST", post );
        if( sendingParams != null )
            params.put( "SENDING_PARAMS", sendingParams );
        return new MRGSMap( "status", 1 ).addObject( "params", params );
    }

    @Test
    public void queueSavedByTheLastRunIsSentAtStartButWhatMayNotBeStored() throws Exception
    {
        // The last run ended before sending, and saved its queue as the sender does at a pause.
        MRGServiceImpl.setAppContext( RuntimeEnvironment.getApplication() );
        MRGSTransferManager.addToSendingBufferReadyObject( queued( "Tracking", new MRGSMap( "tracking", new MRGSMap( "utm_source", "last-run" ) ), null ), false );
        MRGSTransferManager.addToSendingBufferReadyObject( queued( "LogToServer", new MRGSMap( "log", "last-run" ), new MRGSMap( "NOT_STORE", true ) ), false );
        // The buffer is saved synchronously and then cleared in memory, so only the saved copy can
        // reach the next start.
        MRGSTransferManager.saveSendingBufferSync();
        MRGSTransferManager.clearSendingBuffer();

        final Host host = Host.start();
        // Polls until the Tracking request from the saved queue has arrived.
        MRGServiceImplTest.until( host, () -> MRGServiceImplTest.actions( host, "Tracking" ).size() == 1 );
        final List<SdkServer.Request> tracking = MRGServiceImplTest.actions( host, "Tracking" );
        assertEquals( 200, tracking.get( 0 ).status() );
        assertEquals( "last-run", tracking.get( 0 ).formParams().get( "tracking[utm_source]" ) );
        // The NOT_STORE entry was in the buffer when it was saved, yet it must not be sent at the
        // new start.
        assertTrue( MRGServiceImplTest.actions( host, "LogToServer" ).stream().noneMatch( r -> "last-run".equals( r.formParams().get( "log" ) ) ) );
        host.finish();
    }
}
