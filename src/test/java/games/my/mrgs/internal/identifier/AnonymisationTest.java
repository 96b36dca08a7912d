/*
 * Starts the SDK with user anonymisation on from the game's first activity, before the game's own
 * start, which then only warns. It then checks that the device reports no advertising id and no
 * vendor id. The OpenUDID handed out must be the generated value kept in user defaults, not the
 * set Android id nor the advertising id. Every legacy request must carry that value as openUDID
 * and no idfa, idfv or udid form field. AppsFlyer must also be anonymised.
 */
package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;
import com.GHL.server.SdkServer;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sellevan.common.GPBaseActivity;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A game that starts the SDK with user anonymisation on (one start: one test). */
@RunWith( RobolectricTestRunner.class )
public class AnonymisationTest
{
    @Test
    public void noDeviceIdsLeaveTheDevice() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        // A known Android id, so the generated id can be compared against it.
        Settings.Secure.putString( app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e71d24b68" );
        // The game's activity starts the SDK with the game's keys, here with anonymisation on,
        // before the game's own start (which then only warns).
        app.registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityPreCreated( Activity activity, Bundle state )
            {
                final GPBaseActivity game = (GPBaseActivity) activity;
                final MRGServiceParams params = MRGServiceParams.init( game.get_MRGS_appId(), game.get_MRGS_appSecret(), MRGSPlatform.ANDROID );
                params.setUserAnonymizationEnabled( true );
                // The AppsFlyer module is passed in with the game's dev key so its anonymised flag
                // can be checked at the end.
                MRGService.service( activity, params, List.of( MRGSAppsFlyerParams.init( game.get_AppsFlyer_devKey() ) ), null );
                // Removes itself so only the first activity creation starts the SDK this way.
                app.unregisterActivityLifecycleCallbacks( this );
            }
            public void onActivityCreated( Activity activity, Bundle state ) { }
            public void onActivityStarted( Activity activity ) { }
            public void onActivityResumed( Activity activity ) { }
            public void onActivityPaused( Activity activity ) { }
            public void onActivityStopped( Activity activity ) { }
            public void onActivitySaveInstanceState( Activity activity, Bundle state ) { }
            public void onActivityDestroyed( Activity activity ) { }
        } );
        final Host host = Host.start();
        host.waitForServer( 500 );
        final MRGSDevice device = MRGSDevice.getInstance();

        assertNull( device.getAdvertisingId() );
        assertFalse( device.hasVendorId() );
        final List<String> got = new ArrayList<>();
        // The id comes through a callback; settle lets it be delivered before got is read.
        device.getOpenUDID( got::add );
        host.settle();
        // A generated id, neither the advertising id nor the Android id.
        assertEquals( List.of( MRGS.getUserDefaults( "OpenUdid", "none" ) ), got );
        assertNotEquals( "5f3a9c0e71d24b68", got.get( 0 ) );
        assertNotEquals( AdvertisingIdClient.getAdvertisingIdInfo( app ).getId(), got.get( 0 ) );
        for( final SdkServer.Request r : host.server().received( LegacyHandler.PATH ) )
        {
            // SdkServer.nest folds bracketed form keys into nested maps, so containsKey checks the
            // top-level fields.
            final Map<String, Object> post = SdkServer.nest( r.formParams() );
            // Each request's note is the assertion message, naming the request that breaks the
            // rule.
            assertEquals( r.note(), got.get( 0 ), r.queryParams().get( "openUDID" ) );
            assertFalse( r.note(), post.containsKey( "idfa" ) || post.containsKey( "idfv" ) || post.containsKey( "udid" ) );
        }
        assertTrue( AppsFlyerLib.getInstance().isAnonymized() );
        host.finish();
    }
}
