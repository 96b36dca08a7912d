package games.my.mrgs.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.GHL.launcher.Host;

import games.my.mrgs.MRGS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class HostSwapInterceptorTest
{
    @Test
    public void aHostSetWithSetHostStaysAndAnUnknownDefaultHostGivesWayToTheNext() throws Exception
    {
        final Host host = Host.start();
        // The start sets the SDK's host (the server): requests reach it as they are.
        assertEquals( 200, host.server().received( "/api/" ).get( 0 ).status() );
        assertFalse( HostProvider.getInstance().isEnabled() );

        // With the default hosts, a host that can't be resolved gives way to the next, which is
        // kept; when none is left, the main host comes back.
        final HostProvider provider = new HostProvider();
        final List<String> sentTo = new ArrayList<>();
        final RestClient client = new RestClient.Builder()
                .addInterceptor( new HostSwapInterceptor( provider ) )
                .addInterceptor( chain -> {
                    sentTo.add( chain.request().url().getHost() );
                    return chain.proceed( chain.request() );
                } )
                .build();
        final HttpRequest request = new HttpRequest.Builder().url( "https://main-host.example-api/api/1/config/" ).build();
        assertThrows( UnknownHostException.class, () -> client.newCall( request ).execute() );
        assertEquals( "backup-host.example", provider.getCurrentHost() );
        assertEquals( "backup-host.example", MRGS.getUserDefaults( "hostProvider.currentHost", "" ) );
        assertThrows( UnknownHostException.class, () -> client.newCall( request ).execute() );
        assertEquals( List.of( "main-host.example-api", "backup-host.example-api" ), sentTo );
        assertEquals( "main-host.example", provider.getCurrentHost() );
        host.finish();
    }
}
