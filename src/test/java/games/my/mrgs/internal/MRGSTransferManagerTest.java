/*
 * Runs the legacy sender for userLogin through a server failure, a retry and a refusal, and
 * records each delegate callback in answers. The legacy path is first made to answer 500, so the
 * login and the JSON data send after it are kept in the sending buffer. Putting the real handler
 * back sends both again in order. Registering the app with a different secret then gets the next
 * login refused with 403 and dropped. Progress is driven by MRGServiceImplTest.until, which nudges
 * the sender and settles the host.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;
import com.GHL.server.SdkServer;
import com.sellevan.common.GPBaseActivity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith( RobolectricTestRunner.class )
public class MRGSTransferManagerTest
{
    /** What the SDK handed back for userLogin: "finished", or "failed MESSAGE". */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Registered for "userLogin" only, so answers holds login outcomes and nothing from other
     * actions.
     */
    private final MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate()
    {
        @Override
        public void uploadFinished( final String result, final MRGSMap params )
        {
            answers.add( "finished" );
        }

        @Override
        public void uploadFailed( final MRGSMap request, final String message, final MRGSMap params )
        {
            // With the SDK's message appended this reads, for example, "failed userLogin failed
            // with HTTP 500 Internal Server Error".
            answers.add( "failed " + message );
        }
    };

    @Test
    public void failedSendGoesAgainInOrderAndARefusedOneIsDropped() throws Exception
    {
        final Host host = Host.start();
        final MRGServiceImpl sdk = (MRGServiceImpl) MRGService.getInstance();
        // Registered before any login is sent, so the first outcome is not missed.
        sdk.registerTransferManagerDelegate( "userLogin", delegate );
        // The session's start must be answered before the legacy path is made to fail, or it would
        // fail too.
        MRGServiceImplTest.until( host, () -> actions( host, "applicationRun" ).size() == 1 );
        assertEquals( 200, actions( host, "applicationRun" ).get( 0 ).status() );

        // The server fails: the request leaves the running queue and waits, with the one after it.
        host.server().handle( LegacyHandler.PATH, request -> SdkServer.Response.text( 500, "down", "down" ) );
        MRGSUsers.getInstance().setUserId( "player-1" );
        // Queued behind the login, so the failed login holds this send back with it.
        MRGSUsers.getInstance().sendUserJsonData( "{}" );
        MRGServiceImplTest.until( host, () -> answers.size() == 1 );
        assertEquals( List.of( "failed userLogin failed with HTTP 500 Internal Server Error" ), answers );
        assertTrue( MRGSTransferManager.runningRequests.isEmpty() );
        final List<MRGSMap> kept = MRGSTransferManager.getItemsFromSendingBuffer();
        // Two items are kept: the first with status 2, the second with status 1.
        assertEquals( List.of( 2, 1 ), List.of( kept.get( 0 ).get( "status" ), kept.get( 1 ).get( "status" ) ) );

        // Back up: sent again in order, as a new attempt that names the failed one.
        host.server().handle( LegacyHandler.PATH, host.legacy() );
        // The data send goes out only after the resent login, so its answer means both are done.
        MRGServiceImplTest.until( host, () -> actions( host, "userJsonData" ).size() == 1 );
        final List<SdkServer.Request> logins = actions( host, "userLogin" );
        // actions lists answered requests oldest first, so index 0 is the failed try and index 1
        // the resend.
        assertEquals( List.of( 500, 200 ), List.of( logins.get( 0 ).status(), logins.get( 1 ).status() ) );
        final Map<String, String> retry = logins.get( 1 ).formParams();
        // The resend carries the failed try's requestUniqueId as previousRequestIdentifier.
        assertEquals( logins.get( 0 ).formParams().get( "requestUniqueId" ), retry.get( "previousRequestIdentifier" ) );
        assertTrue( retry.get( "previousRequestFailReason" ).contains( "500" ) );
        assertEquals( "finished", answers.get( 1 ) );
        assertEquals( 200, actions( host, "userJsonData" ).get( 0 ).status() );

        // Signed with another secret than the server's: refused, and dropped.
        final GPBaseActivity game = (GPBaseActivity) host.game();
        // The server now checks signatures against a secret the SDK does not hold, so the next
        // request is answered 403.
        host.legacy().registerApp( game.get_MRGS_appId(), "another secret" );
        MRGSUsers.getInstance().setUserId( "player-2" );
        MRGServiceImplTest.until( host, () -> answers.size() == 3 );
        assertEquals( "failed userLogin failed with HTTP 403 Forbidden", answers.get( 2 ) );
        // The game's own secret is restored so the data send below is accepted.
        host.legacy().registerApp( game.get_MRGS_appId(), game.get_MRGS_appSecret() );
        MRGSUsers.getInstance().sendUserJsonData( "{}" );
        MRGServiceImplTest.until( host, () -> actions( host, "userJsonData" ).size() == 2 );
        // The logins are the 500, the 200 and the 403; a fourth would mean the refused one was
        // sent again.
        assertEquals( 3, actions( host, "userLogin" ).size() );
        assertTrue( MRGSTransferManager.runningRequests.isEmpty() && MRGSTransferManager.getItemsFromSendingBuffer().isEmpty() );

        // Removed so no later callback adds to answers.
        sdk.unregisterTransferManagerDelegate( "userLogin", delegate );
        host.finish();
    }

    /**
     * Short form of the shared helper that filters answered legacy requests by action.
     */
    private static List<SdkServer.Request> actions( final Host host, final String action )
    {
        return MRGServiceImplTest.actions( host, action );
    }
}
