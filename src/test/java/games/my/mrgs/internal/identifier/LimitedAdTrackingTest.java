/*
 * Starts the SDK once with the limit_ad_tracking preference set and checks what it reports: no
 * advertising id, the app set id from Play services as the OpenUDID, and that same id sent as
 * idfv, with no idfa, in every legacy request.
 */
package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;
import com.GHL.server.SdkServer;
import com.google.android.gms.appset.AppSet;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A new install on a device whose user limits ad tracking (one start: one test). */
@RunWith( RobolectricTestRunner.class )
public class LimitedAdTrackingTest
{
    @Test
    public void noAdvertisingIdAndTheOpenUdidIsTheVendorId() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        // Committed before Host.start, so the flag is already stored when the SDK starts.
        context.getSharedPreferences( "ads_identifier_standin", Context.MODE_PRIVATE ).edit().putBoolean( "limit_ad_tracking", true ).commit();
        final Host host = Host.start();
        host.waitForServer( 500 );
        // The expected id is read from AppSet at run time, so the asserts hold for whatever id it
        // gives.
        final String appSetId = AppSet.getClient( context ).getAppSetIdInfo().getResult().getId();
        final MRGSDevice device = MRGSDevice.getInstance();

        assertNull( device.getAdvertisingId() );
        assertFalse( device.isAdvertisingIdSet() );
        final List<Object> got = new ArrayList<>();
        device.getOpenUDID( got::add );
        // With tracking limited, this callback succeeds with a null id rather than failing, which
        // records the entry "ad null".
        device.getAdvertisingId( context, new MRGSDevice.AdvertisingIdCallback()
        {
            public void onSuccess( String id ) { got.add( "ad " + id ); }
            public void onFailure( Exception e ) { got.add( e ); }
        } );
        final List<MRGSMap> info = new ArrayList<>();
        device.getSendDictionary( info::add );
        host.settle();
        assertEquals( List.of( appSetId, "ad null" ), got );
        assertFalse( info.get( 0 ).containsKey( "advertisingIdentifier" ) );
        // r.note() only labels a failed assert with the request it came from.
        for( final SdkServer.Request r : host.server().received( LegacyHandler.PATH ) )
        {
            final Map<String, Object> post = SdkServer.nest( r.formParams() );
            assertFalse( r.note(), post.containsKey( "idfa" ) );
            assertEquals( r.note(), appSetId, post.get( "idfv" ) );
        }
        host.finish();
    }
}
