/*
 * Checks, within one host start, the device ids of a new install. With nothing cached, the
 * OpenUDID equals the advertising id and is kept in shared preferences, the vendor id equals the
 * app set id, and the session start sends these ids to the server. It then checks the manifest
 * declaration of the OpenUDID service and that a request sent to the service's messenger is
 * answered with the kept id. Everything shares the single start, so the order of the steps
 * matters.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.MRGSOpenUDIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The device ids of a new install, as the SDK resolves them at its start (one start: one test). */
@RunWith( RobolectricTestRunner.class )
public class DeviceImplTest
{
    @Test
    public void newInstallIdsAndTheOpenUdidServiceForOtherApps() throws Exception
    {
        final Host host = Host.start();
        // The ids are resolved during the start, so the test waits for the first server traffic
        // before reading anything.
        host.waitForServer( 500 );
        final Context context = RuntimeEnvironment.getApplication();
        final MRGSDevice device = MRGSDevice.getInstance();
        // The expected values are read from the same clients' results, not hard-coded.
        final String adId = AdvertisingIdClient.getAdvertisingIdInfo( context ).getId();
        final String appSetId = AppSet.getClient( context ).getAppSetIdInfo().getResult().getId();

        // Nothing cached and no other app with the SDK: the OpenUDID is the advertising id, kept.
        final List<String> got = new ArrayList<>();
        // Each callback appends to got, and the assertion also fixes their order: OpenUDID, then
        // advertising id, then vendor id.
        device.getOpenUDID( got::add );
        device.getAdvertisingId( context, new MRGSDevice.AdvertisingIdCallback()
        {
            public void onSuccess( String id ) { got.add( "ad " + id ); }
            public void onFailure( Exception e ) { got.add( "ad failed " + e ); }
        } );
        device.getVendorId( context, new MRGSDevice.OnVendorIdCallback()
        {
            public void onSuccess( String id ) { got.add( "vendor " + id ); }
            public void onFailure( Exception e ) { got.add( "vendor failed " + e ); }
        } );
        // Callbacks may be posted rather than called at once, so settle runs them before the list
        // is checked.
        host.settle();
        assertEquals( List.of( adId, "ad " + adId, "vendor " + appSetId ), got );
        assertEquals( adId, device.getAdvertisingId() );
        // The id is stored under key openUdid in the open_udid_cache preferences, which is where a
        // later start would find it.
        assertEquals( adId, context.getSharedPreferences( "open_udid_cache", Context.MODE_PRIVATE ).getString( "openUdid", null ) );

        // The session's start reaches the server with the ids.
        final List<SdkServer.Request> runs = MRGServiceImplTest.actions( host, "applicationRun" );
        final SdkServer.Request run = runs.get( runs.size() - 1 );
        assertEquals( adId, run.queryParams().get( "openUDID" ) );
        // The form params go through nest before idfa and idfv are looked up.
        final Map<String, Object> post = SdkServer.nest( run.formParams() );
        assertEquals( adId, post.get( "idfa" ) );
        assertEquals( appSetId, post.get( "idfv" ) );
        // The server's legacy side must know the device by its advertising id.
        assertTrue( host.legacy().device( adId ) != null );

        // Another app asks this app's OpenUDID service, declared for the action and guarded.
        final Intent ask = new Intent( "games.my.mrgs.intent.action.OPEN_UDID" ).setPackage( context.getPackageName() );
        // resolveService reads the service declared for the action within this package.
        final ServiceInfo declared = context.getPackageManager().resolveService( ask, 0 ).serviceInfo;
        assertEquals( MRGSOpenUDIDService.class.getName(), declared.name );
        assertTrue( declared.exported );
        assertEquals( context.getPackageName() + ".permission.OPEN_UDID", declared.permission );
        final MRGSOpenUDIDService service = Robolectric.buildService( MRGSOpenUDIDService.class, ask ).create().get();
        final List<String> replies = new ArrayList<>();
        // The request uses what 1. The reply is expected with the same what and the id in its udid
        // extra.
        final Message request = Message.obtain( null, 1 );
        // Replies are handled on the main looper, so settle must run before they are read.
        request.replyTo = new Messenger( new Handler( Looper.getMainLooper(), reply -> replies.add( reply.what + " " + reply.getData().getString( "udid" ) ) ) );
        // The binder from onBind is wrapped in a Messenger, so the request is sent the way another
        // app would send it.
        new Messenger( service.onBind( ask ) ).send( request );
        host.settle();
        assertEquals( List.of( "1 " + adId ), replies );
        host.finish();
    }
}
