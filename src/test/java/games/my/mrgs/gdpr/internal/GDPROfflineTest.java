/*
 * Checks the agreement with the server stopped, for a user in the US. The show reason comes from
 * the record stored at the host's start and is NONE. After resetModule it is INITIAL, and
 * accepting still works offline. A second host start, with the server reachable, sends the kept
 * acceptance exactly once, with sendEmail set to 0.
 */
package games.my.mrgs.gdpr.internal;

import static games.my.mrgs.gdpr.internal.GDPRShowReasonTest.reason;
import static games.my.mrgs.gdpr.internal.GDPRShowReasonTest.show;
import static games.my.mrgs.gdpr.internal.GDPRShowReasonTest.start;
import static org.junit.Assert.assertEquals;

import com.GHL.launcher.Host;
import com.GHL.server.GdprHandler;

import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRShowReason;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class GDPROfflineTest
{
    @BeforeClass
    public static void inTheUs()
    {
        System.setProperty( "sdk.country", "US" );
    }

    @Test
    public void offlineTheStoredRecordDecidesAndTheCountOfAnAcceptanceWaitsForTheServer() throws Exception
    {
        final Host host = Host.start();
        // Stopped after the start, so the record from the start exists but later checks cannot
        // reach the server.
        host.server().stop();
        // The record stored at the start says that nothing is due; with none, the agreement is.
        assertEquals( MRGSGDPRShowReason.NONE, reason( host, start( host ) ) );
        // Clears what the module stored, so the next GDPR instance sees a user with no record.
        MRGSGDPR.getInstance().resetModule( host.game() );
        final GDPR gdpr = start( host );
        assertEquals( MRGSGDPRShowReason.INITIAL, reason( host, gdpr ) );
        assertEquals( "AGREEMENT_ACCEPTED", show( host, gdpr, "Your privacy", "about:blank?checkboxAgree" ) );
        host.finish();

        // The next start of the app, online, sends the count that was kept.
        final Host next = Host.start();
        next.waitForServer( 500 );
        final List<GdprHandler.Event> accepted = next.gdpr().events( GdprHandler.ACTION_ACCEPT );
        assertEquals( 1, accepted.size() );
        assertEquals( "0", accepted.get( 0 ).params.get( "sendEmail" ) );
        next.finish();
    }
}
