package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;
import com.GHL.server.SdkServer;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A device whose user limits ad tracking and whose Play services never answer for the app set id
 * (one start: one test; it takes the SDK's retries, about 20 s).
 */
@RunWith( RobolectricTestRunner.class )
public class VendorIdTimeoutTest
{
    private final AtomicInteger asked = new AtomicInteger();

    /** Test code only: the SDK's Google vendor id client, as it fails when Play services time out. */
    private final IdClient timingOut = new IdClient()
    {
        public String getId() { return null; }
        public boolean hasId() { return false; }
        public Info getInfo( Context context ) throws Exception
        {
            asked.incrementAndGet();
            throw new TimeoutException( "no app set id in 15 s" );
        }
    };

    private static void setGoogleVendorClient( final IdClient client ) throws Exception
    {
        final Field instance = GoogleVendorIdClient.class.getDeclaredField( "instance" );
        instance.setAccessible( true );
        instance.set( null, client );
    }

    @After
    public void restore() throws Exception
    {
        setGoogleVendorClient( null );
    }

    @Test
    public void theOpenUdidIsGeneratedAfterRetriesAndTheVendorIdFails() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences( "ads_identifier_standin", Context.MODE_PRIVATE ).edit().putBoolean( "limit_ad_tracking", true ).commit();
        setGoogleVendorClient( timingOut );
        final Host host = Host.start();
        final MRGSDevice device = MRGSDevice.getInstance();
        final List<Object> got = new ArrayList<>();
        device.getOpenUDID( got::add );
        for( int i = 0; i < 150 && got.isEmpty(); i++ )
            host.settle();
        // OpenUDID asked once and again after 3, 6 and 9 s, then generated an id and kept it.
        assertTrue( asked.get() >= 4 );
        assertEquals( List.of( MRGS.getUserDefaults( "OpenUdid", "none" ) ), got );

        device.getVendorId( context, new MRGSDevice.OnVendorIdCallback()
        {
            public void onSuccess( String id ) { got.add( id ); }
            public void onFailure( Exception e ) { got.add( e.getClass() ); }
        } );
        host.waitForServer( 500 );
        assertEquals( TimeoutException.class, got.get( 1 ) );
        assertFalse( device.hasVendorId() );
        for( final SdkServer.Request r : host.server().received( LegacyHandler.PATH ) )
            assertFalse( r.note(), SdkServer.nest( r.formParams() ).containsKey( "idfv" ) );
        host.finish();
    }
}
