package games.my.mrgs.internal.payautotracker;

import static org.junit.Assert.assertEquals;

import com.GHL.launcher.Host;
import com.sellevan.common.IAPPlatformExtensionTest;

import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class InAppPurchaseTrackerTest
{
    @Test
    public void theBillingScreenPausingReportsHistoryRecordsNotSeenBefore() throws Exception
    {
        final Host host = Host.start();
        host.request( "IAPQueryProducts", "[\"gems_100\"]" );
        // The store's purchase screen pauses: the account's history is reported.
        host.request( "IAPPurchase", "gems_100" );
        host.waitForServer( 1000 );
        List<JSONObject> reported = host.api().events( "event/purchaseHistory/" );
        assertEquals( 1, reported.size() );
        assertEquals( "[\"gems_100\"]", reported.get( 0 ).getJSONArray( "productIds" ).toString() );

        // Test code only: the account pays for gems_550. After a restart of the tracker, the
        // screen pausing again reports that purchase alone.
        final String json = new JSONObject().put( "productId", "gems_550" ).put( "purchaseToken", "t-550" ).put( "purchaseTime", 1 ).toString();
        IAPPlatformExtensionTest.addPurchase( host.game(), json, "sig" );
        InAppPurchaseTracker.getInstance().initializeBillingWrapper( host.game() );
        host.settle();
        host.request( "IAPPurchase", "gems_100" );
        host.waitForServer( 1000 );
        reported = host.api().events( "event/purchaseHistory/" );
        assertEquals( 2, reported.size() );
        assertEquals( "t-550", reported.get( 1 ).getString( "purchaseToken" ) );

        // The saved history file is cut short (a write that did not finish), so it holds no whole
        // JSON array. The tracker still restarts, and the screen pausing reports both records again.
        final Path saved = Paths.get( MRGSFileManager.getWritableAppPath() + "savedHistoryPurchases.dat" );
        Files.write( saved, Arrays.copyOf( Files.readAllBytes( saved ), 40 ) );
        InAppPurchaseTracker.getInstance().initializeBillingWrapper( host.game() );
        host.settle();
        host.request( "IAPPurchase", "gems_100" );
        host.waitForServer( 1000 );
        assertEquals( 4, host.api().events( "event/purchaseHistory/" ).size() );
        host.finish();
    }
}
