/*
 * Follows one user from login through a JSON data send, a cheater report and two emails, to
 * logout. The server's per-user record shows one login, the stored data and one cheater report.
 * The cheater post shows the user id and the report's want, have and comment fields. The API
 * received both emails in order, the early one tagged with the user id. The user id survives into
 * a fresh MRGSUsersImpl until logoutCurrentUser clears it there too.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;

import games.my.mrgs.MRGSUsers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class MRGSUsersImplTest
{
    @Test
    public void userLogsInSendsDataAndEmailIsMarkedAsCheaterThenLogsOut() throws Exception
    {
        final Host host = Host.start();
        final MRGSUsers users = MRGSUsers.getInstance();
        // An email given before the login is sent with it.
        users.setEmail( "early@example.org" );
        users.setUserId( "player-42" );
        users.setEmail( "later@example.org" );
        users.sendUserJsonData( "{\"level\":3}" );
        users.markUserAsCheater( 100, 5, "gold jump" );
        // Waits for both the answered cheater report and the second email, since they arrive on
        // separate paths.
        MRGServiceImplTest.until( host, () -> MRGServiceImplTest.actions( host, "userCheater" ).size() == 1 && host.api().emails().size() == 2 );

        final JSONObject user = new JSONObject( host.legacy().user( "player-42" ) );
        assertEquals( 1, user.getInt( "logins" ) );
        assertEquals( "{\"level\":3}", user.getString( "jsonData" ) );
        assertEquals( 1, user.getInt( "cheaterReports" ) );
        final List<SdkServer.Request> cheater = MRGServiceImplTest.actions( host, "userCheater" );
        final Map<String, String> post = cheater.get( 0 ).formParams();
        // The report's fields arrive as bracketed form keys: want 100, have 5, comment "gold
        // jump".
        assertEquals( List.of( "player-42", "100", "5", "gold jump" ),
                List.of( post.get( "userId" ), post.get( "params[want]" ), post.get( "params[have]" ), post.get( "params[comment]" ) ) );
        final List<JSONObject> emails = host.api().emails();
        assertEquals( 2, emails.size() );
        assertEquals( "early@example.org", emails.get( 0 ).getString( "email" ) );
        // Set before any user id, the early email still goes out tagged with player-42.
        assertEquals( "player-42", emails.get( 0 ).getString( "userId" ) );
        assertEquals( "later@example.org", emails.get( 1 ).getString( "email" ) );
        // The user is stored: a new process knows it.
        assertEquals( "player-42", new MRGSUsersImpl().getCurrentUserId() );

        users.logoutCurrentUser();
        assertNull( users.getCurrentUserId() );
        // The logout clears the stored user as well, not only the live instance.
        assertNull( new MRGSUsersImpl().getCurrentUserId() );
        host.finish();
    }
}
