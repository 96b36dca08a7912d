/*
 * Checks that an OpenUDID already in the open_udid_cache preferences before the SDK starts is the
 * one the SDK returns, is saved under openUdid, and is sent as the openUDID query parameter of
 * each legacy request.
 */
package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;
import com.GHL.server.SdkServer;

import games.my.mrgs.MRGSDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** An install whose OpenUDID an earlier version of the SDK kept (one start: one test). */
@RunWith( RobolectricTestRunner.class )
public class OpenUDIDCacheTest
{
    @Test
    public void theCachedIdIsKeptUnderItsKeyAndUsed() throws Exception
    {
        final SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences( "open_udid_cache", Context.MODE_PRIVATE );
        cache.edit().putString( "", "udid-kept-by-an-earlier-version" ).commit();
        final Host host = Host.start();
        host.waitForServer( 500 );

        final List<String> got = new ArrayList<>();
        MRGSDevice.getInstance().getOpenUDID( got::add );
        // Settles before asserting, since the callback and the requests may come after getOpenUDID
        // returns.
        host.settle();
        assertEquals( List.of( "udid-kept-by-an-earlier-version" ), got );
        // The id was stored under another key above, so finding it under openUdid shows the SDK
        // wrote it there on start.
        assertEquals( "udid-kept-by-an-earlier-version", cache.getString( "openUdid", null ) );
        for( final SdkServer.Request r : host.server().received( LegacyHandler.PATH ) )
            assertEquals( r.note(), "udid-kept-by-an-earlier-version", r.queryParams().get( "openUDID" ) );
        host.finish();
    }
}
