/*
 * Each test starts a host and waits for its first server traffic, then checks device info. One
 * test compares the map from getSendDictionary with the ids, time zone, screen size and locale.
 * The other checks that the geo IP lookup is answered by the server once and then served from the
 * SDK's kept copy. The time zone the first test changes is restored in finish before the host
 * stops.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.DisplayMetrics;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The device info that the SDK sends, and where its server places the device. */
@RunWith( RobolectricTestRunner.class )
public class DeviceInfoCallbackTest
{
    private Host host;
    /**
     * The default zone at construction. It is restored after each test because the test changes
     * the JVM-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception
    {
        host = Host.start();
        host.waitForServer( 500 );
    }

    @After
    public void finish()
    {
        TimeZone.setDefault( zone );
        host.finish();
    }

    @Test
    public void sendDictionaryHasTheIdsAndTheDevice()
    {
        final MRGSDevice device = MRGSDevice.getInstance();
        final String[] openUDID = new String[ 1 ];
        // The OpenUDID is captured first so it can be compared with the dictionary's value.
        device.getOpenUDID( id -> openUDID[ 0 ] = id );
        // A half-hour offset checks the format: GMT-03:30 must come out as -0330, with a sign and
        // four digits and no colon.
        TimeZone.setDefault( TimeZone.getTimeZone( "GMT-03:30" ) );
        final List<MRGSMap> got = new ArrayList<>();
        device.getSendDictionary( got::add );
        host.settle();
        final MRGSMap info = got.get( 0 );
        assertEquals( openUDID[ 0 ], info.get( "openUDID" ) );
        assertEquals( device.getAdvertisingId(), info.get( "advertisingIdentifier" ) );
        assertEquals( DeviceUtils.getVendorId(), info.get( "identifierForVendor" ) );
        assertEquals( "-0330", info.get( "timeZone" ) );
        final DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals( metrics.widthPixels, info.get( "screenWidth" ) );
        assertEquals( metrics.heightPixels, info.get( "screenHeight" ) );
        assertEquals( "Android", info.get( "platform" ) );
        assertEquals( Locale.getDefault().getLanguage(), info.get( "language" ) );
        // The country is compared in upper case.
        assertEquals( Locale.getDefault().getCountry().toUpperCase(), info.get( "country" ) );
    }

    @Test
    public void geoIpComesFromTheServerOnceAndIsKept()
    {
        // The server places the address it sees the device at.
        final String address = host.server().received( LegacyHandler.PATH ).get( 0 ).remoteAddress;
        host.legacy().setCountry( address, "DE" );
        final List<String> got = new ArrayList<>();
        // Two lookups, where the second must be answered without a second GeoIpInfo request.
        for( int i = 0; i < 2; i++ )
        {
            MRGSDevice.getInstance().getGeoIpInfo( ( info, error ) -> {
                assertNull( error );
                got.add( info.getIpAddress() + " " + info.getCountryCode() );
            } );
            // The callback may come only after a server round trip, so the test waits after each
            // lookup.
            host.waitForServer( 300 );
        }
        assertEquals( List.of( address + " DE", address + " DE" ), got );
        // A single GeoIpInfo request in all shows that the second answer came from the kept copy.
        assertEquals( 1, MRGServiceImplTest.actions( host, "GeoIpInfo" ).size() );
    }
}
