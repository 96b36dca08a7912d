package games.my.mrgs.internal.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSIntegrationCheckResult.Status;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImplTest;
import games.my.mrgs.internal.settings.MRGSSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class MRGSIntegrationCheckTest
{
    @Test
    public void theCheckIsDisabledOutsideDebugModeAndAsksTheServerInIt() throws Exception
    {
        final Host host = Host.start();
        final List<MRGSIntegrationCheckResult> got = new ArrayList<>();
        // The game starts the SDK outside debug mode.
        MRGService.getInstance().checkIntegration( got::add );
        assertEquals( Status.DISABLED, got.get( 0 ).getStatus() );

        // In debug mode, with the payments key on the server and a user logged in, the check passes.
        final MRGServiceParams options = MRGSSettings.getDefault().getOptions();
        options.setDebuggable( true );
        host.api().setPaymentsKey( "payments-key" );
        MRGSUsers.getInstance().setUserId( "player-1" );
        host.waitForServer( 500 );
        MRGService.getInstance().checkIntegration( got::add );
        host.waitForServer( 500 );
        final String report = got.get( 1 ).getCheckResult();
        assertEquals( report, Status.PASSED, got.get( 1 ).getStatus() );
        assertTrue( report.contains( "MRGSAppIdPlatformIsValid: true" ) );
        // It sent the platform and the versions of the SDKs that it found.
        final List<SdkServer.Request> sent = MRGServiceImplTest.actions( host, "checkIntegration" );
        assertEquals( 1, sent.size() );
        final Map<String, String> post = sent.get( 0 ).formParams();
        assertEquals( MRGSPlatform.ANDROID.platformName, post.get( "mrgsPlatform" ) );
        assertEquals( AppsFlyerLib.getInstance().getSdkVersion().split( " " )[ 1 ], post.get( "sdks[AppsFlyer]" ) );

        // A second start of the SDK fails the next check, answered from what the server said.
        MRGService.service( host.game(), options, null, null );
        MRGService.getInstance().checkIntegration( got::add );
        assertEquals( Status.FAILED, got.get( 2 ).getStatus() );
        assertTrue( got.get( 2 ).getCheckResult().contains( "Initialization method called more than once" ) );
        options.setDebuggable( false );
        host.finish();
    }
}
