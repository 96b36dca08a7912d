package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;
import com.sellevan.common.GPBaseActivity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.settings.MRGSSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The SDK's start from the game and its session; one start per process, so one test. */
@RunWith( RobolectricTestRunner.class )
public class MRGServiceImplTest
{
    @Test
    public void gameStartsTheSdkWhichSendsTheSessionAndASecondStartOnlyWarns() throws Exception
    {
        final Host host = Host.start();
        until( host, () -> actions( host, "applicationRun" ).size() == 1 );
        final GPBaseActivity game = (GPBaseActivity) host.game();
        final MRGServiceImpl sdk = (MRGServiceImpl) MRGService.getInstance();
        assertTrue( sdk.isInitialized() );
        assertTrue( sdk.isCrashReportEnabled() );
        // Options saved for later starts, the AppsFlyer module loaded by name, the config asked for.
        assertEquals( game.get_MRGS_appId(), new MRGSSettings().latestOptions( RuntimeEnvironment.getApplication() ).getAppId() );
        assertNotNull( sdk.getAppsFlyerProvider() );
        assertEquals( 1, host.server().received( "/api/" + game.get_MRGS_appId() + "/config/" ).size() );
        assertTrue( MRGSRemoteConfig.getInstance().hasConfig() );

        // The session's start, sent at once and accepted (signed with the game's secret).
        final List<SdkServer.Request> run = actions( host, "applicationRun" );
        assertEquals( 1, run.size() );
        assertEquals( 200, run.get( 0 ).status() );
        final Map<String, String> get = run.get( 0 ).queryParams();
        assertEquals( game.get_MRGS_appId(), get.get( "appId" ) );
        assertEquals( "5.0", get.get( "protocol" ) );
        final Map<String, String> post = run.get( 0 ).formParams();
        assertEquals( "1", post.get( "firstLaunch" ) );
        assertEquals( RuntimeEnvironment.getApplication().getPackageName(), post.get( "application[applicationBundleIdentifier]" ) );

        // A second start keeps the first one's options and asks for nothing.
        final MRGServiceParams other = MRGServiceParams.init( "other", "other", MRGSPlatform.ANDROID );
        other.setDebuggable( true );
        MRGService.service( game, other, null, null );
        host.waitForServer( 500 );
        assertEquals( game.get_MRGS_appId(), MRGSSettings.getDefault().getOptions().getAppId() );
        assertFalse( sdk.isDebuggable() );
        assertEquals( 1, host.server().received( "/api/" + game.get_MRGS_appId() + "/config/" ).size() );

        // A promo banners answer without a response is dropped (the game's delegate gets nothing).
        final List<MRGSMap> banners = new ArrayList<>();
        sdk.serverDataDelegate = new MRGSServerData.MRGSServerDataDelegate()
        {
            @Override public void onServerDataReceived( final MRGSMap serverData ) {}
            @Override public void onPromoBannersReceived( final MRGSMap promoBanners ) { banners.add( promoBanners ); }
        };
        sdk.uploadFinished( "{\"action\":\"PromoBanners\",\"currentTime\":" + SdkServer.currentTime() + "}", new MRGSMap() );
        host.settle();
        assertTrue( banners.isEmpty() );
        sdk.serverDataDelegate = null;

        // The session's end, with the start's metric (a new install: objectId 1).
        host.finish( 6000 );
        assertEquals( 200, actions( host, "applicationExit" ).get( 0 ).status() );
        final JSONObject device = new JSONObject( host.legacy().device( get.get( "openUDID" ) ) );
        assertEquals( 1, device.getInt( "runs" ) );
        assertEquals( "{\"level\":\"0\",\"metricId\":\"-1\",\"objectId\":\"1\",\"value\":\"1\"}", device.getJSONArray( "metrics" ).get( 0 ).toString() );
    }

    /** Settles, nudging the SDK's legacy sender, until done holds (10 s at the most). */
    public static void until( final Host host, final BooleanSupplier done )
    {
        final long end = System.nanoTime() + 10_000_000_000L;
        while( !done.getAsBoolean() && System.nanoTime() < end )
        {
            MRGSTransferManager.signalSendNow();
            host.settle();
        }
    }

    /** The legacy requests of an action that the server has answered, oldest first. */
    public static List<SdkServer.Request> actions( final Host host, final String action )
    {
        return host.server().received( "/legacy/" ).stream()
                .filter( r -> r.status() != 0 && action.equals( r.queryParams().get( "action" ) ) ).toList();
    }
}
