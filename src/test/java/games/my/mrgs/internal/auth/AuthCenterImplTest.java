package games.my.mrgs.internal.auth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.GHL.launcher.Host;
import com.GHL.server.ApiHandler;
import com.GHL.server.SdkServer;

import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class AuthCenterImplTest
{
    @Test
    public void requestsCarryATokenReusedUntilItIsAboutToExpire() throws Exception
    {
        final Host host = Host.start();
        MRGSRemoteConfig.getInstance().updateConfig();
        host.waitForServer( 500 );
        // The config of the start and this one came with the one token issued.
        final List<String> tokens = host.api().issuedTokens();
        assertEquals( 1, tokens.size() );
        final List<SdkServer.Request> api = host.server().received( "/api/YOUR_MRGS_APP_ID/config/" );
        assertEquals( 2, api.size() );
        for( final SdkServer.Request request : api )
            assertEquals( 200, request.status() );
        assertEquals( "Bearer " + tokens.get( 0 ), api.get( 1 ).header( "Authorization" ) );

        // Five minutes before it expires by the device's clock, the next request gets a new one.
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( ApiHandler.DEFAULT_TOKEN_LIFETIME_S - 300 ) );
        MRGSRemoteConfig.getInstance().updateConfig();
        host.waitForServer( 500 );
        assertEquals( 2, host.api().issuedTokens().size() );
        assertEquals( "Bearer " + host.api().issuedTokens().get( 1 ), host.server().received( "/api/YOUR_MRGS_APP_ID/config/" ).get( 2 ).header( "Authorization" ) );

        // A token taken 10 minutes before the device has been up 2^31 ms (about 24.8 days) is renewed after its lifetime.
        shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( ( 1L << 31 ) - SystemClock.elapsedRealtime() - 600_000 ) );
        MRGSRemoteConfig.getInstance().updateConfig();
        host.waitForServer( 500 );
        assertEquals( 3, host.api().issuedTokens().size() );
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( ApiHandler.DEFAULT_TOKEN_LIFETIME_S ) );
        MRGSRemoteConfig.getInstance().updateConfig();
        host.waitForServer( 500 );
        assertEquals( 4, host.api().issuedTokens().size() );
        host.finish();
    }
}
