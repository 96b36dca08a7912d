package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import com.GHL.launcher.Host;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RequestStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A new process: the requests that the last one stored go out at the start. */
@RunWith( RobolectricTestRunner.class )
public class TransferManagerRestartTest
{
    @Test
    public void requestsStoredByTheLastRunGoToTheHostInUseAtTheStart() throws Exception
    {
        // The last run stopped before it could send an event to the host it used then.
        MRGServiceImpl.setAppContext( RuntimeEnvironment.getApplication() );
        final String appId = new com.sellevan.defense.Activity().get_MRGS_appId();
        new RequestStorage().save( List.of( new HttpRequest.Builder()
                .url( "https://old-host.example/api/" + appId + "/event/custom/" )
                .post( HttpRequest.Body.create( MediaType.APPLICATION_JSON, "[{\"eventName\":\"last_run\"}]" ) )
                .build() ) );

        final Host host = Host.start();
        host.waitForServer( 1000 );
        final List<JSONObject> events = host.api().events( "event/custom/" );
        assertEquals( 1, events.size() );
        assertEquals( "last_run", events.get( 0 ).getString( "eventName" ) );
        host.finish();
    }
}
