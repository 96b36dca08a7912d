package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith( RobolectricTestRunner.class )
public class TransferManagerTest
{
    @Test
    public void aFailedRequestIsRetriedThenKeptAndStoredWhenTheAppStops() throws Exception
    {
        final Host host = Host.start();
        // The server fails the config as often as failures are left, then answers it.
        final AtomicInteger failures = new AtomicInteger( 4 );
        final String config = "/api/" + MRGSApplication.getInstance().getAppId() + "/config/";
        host.server().handle( config, request -> failures.getAndDecrement() > 0
                ? SdkServer.Response.json( 503, "{}", "config down" ) : host.api().handle( request ) );
        host.api().setConfig( host.api().config().put( "testProject", true ).toString() );
        host.server().clearReceived();

        // Three tries on one round, kept, and on the next round two more: the last is answered,
        // and the config reaches the SDK.
        MRGSRemoteConfig.getInstance().updateConfig();
        final long end = System.currentTimeMillis() + 15_000;
        while( !MRGSRemoteConfig.getInstance().getConfig().isTestProject() && System.currentTimeMillis() < end )
            host.settle();
        final List<Integer> statuses = new ArrayList<>();
        for( final SdkServer.Request request : host.server().received( config ) )
            statuses.add( request.status() );
        assertEquals( List.of( 503, 503, 503, 503, 200 ), statuses );
        assertTrue( MRGSRemoteConfig.getInstance().getConfig().isTestProject() );

        // A request still unsent when the app stops is stored for the next start.
        failures.set( Integer.MAX_VALUE );
        MRGSRemoteConfig.getInstance().updateConfig();
        host.waitForServer( 500 );
        host.finish();
        Collection<HttpRequest> stored = new RequestStorage().read();
        while( stored.isEmpty() && System.currentTimeMillis() < end + 10_000 )
            stored = new RequestStorage().read();
        assertEquals( 1, stored.size() );
        final HttpRequest request = stored.iterator().next();
        assertEquals( "GET", request.method() );
        assertEquals( config, request.url().getPath() );
    }
}
