/*
 * Checks how purchases passed to MRGSMetrics.addPurchase go out: as a BankCheckReceipt POST to the
 * SDK's server and as an AppsFlyer event. start() waits for the server and records how many
 * AppsFlyer events already exist, so events() returns only this test's events. receipts() waits
 * again and nests each receipt's form params into maps. The tests cover a purchase made through
 * the game's IAP extension, revenue for sandbox and sale prices, and subscription and trial
 * events.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.GHL.launcher.Host;
import com.GHL.server.LegacyHandler;
import com.GHL.server.SdkServer;
import com.appsflyer.AppsFlyerLib;
import com.sellevan.common.IAPPlatformExtension;
import com.sellevan.common.IAPPlatformExtensionTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Purchases reported to the SDK (MRGSMetrics.addPurchase): a receipt to its server, and an AppsFlyer event. */
@RunWith( RobolectricTestRunner.class )
public class MRGSMetricsPurchaseTest
{
    private Host host;
    /**
     * Count of AppsFlyer events logged before this test; events() slices the list from this index.
     */
    private int logged;

    @Before
    public void start() throws Exception
    {
        host = Host.start();
        // Lets the start's own requests reach the server before the event count is taken.
        host.waitForServer( 500 );
        logged = AppsFlyerLib.getInstance().getLoggedEvents().size();
    }

    @After
    public void finish()
    {
        host.finish();
    }

    /** The AppsFlyer events logged since the start of the test. */
    private List<AppsFlyerLib.LoggedEvent> events()
    {
        final List<AppsFlyerLib.LoggedEvent> all = AppsFlyerLib.getInstance().getLoggedEvents();
        // This is a view of the list as it stands, taken anew on each call, so later events show
        // up on the next call.
        return all.subList( logged, all.size() );
    }

    /** The POST of each receipt that reached the SDK's server, oldest first. */
    private List<Map<String, Object>> receipts()
    {
        // Receipts are sent in the background; waiting here lets them arrive before the received
        // list is read.
        host.waitForServer( 500 );
        final List<Map<String, Object>> result = new ArrayList<>();
        for( final SdkServer.Request r : host.server().received( LegacyHandler.PATH ) )
            if( r.note().equals( "BankCheckReceipt" ) )
                result.add( SdkServer.nest( r.formParams() ) );
        return result;
    }

    /** "productIdentifier price currency transactionId" of a receipt. */
    private static String product( final Map<String, Object> receipt )
    {
        final Map<?, ?> p = (Map<?, ?>) receipt.get( "product" );
        // The third field is localeIdentifier, which in these receipts holds the currency code,
        // for example "gems_550 4.99 USD GPA.1000-0001".
        return p.get( "productIdentifier" ) + " " + p.get( "price" ) + " " + p.get( "localeIdentifier" ) + " " + receipt.get( "transactionId" );
    }

    /** Test code only: the account pays for the product (a store record) and the flow ends paid. */
    private static void pay( final Context context, final IAPPlatformExtension iap, final String sku, final String token, final String orderId ) throws Exception
    {
        // A store record with a fixed purchaseTime. The signature is "sig-" plus the token, for
        // example "sig-t1".
        final String json = new JSONObject().put( "orderId", orderId ).put( "productId", sku ).put( "purchaseTime", 1700000000000L ).put( "purchaseToken", token ).toString();
        IAPPlatformExtensionTest.pay( context, iap, json, "sig-" + token );
    }

    @Test
    public void theGamesValidPurchasesAreReportedOnceTheirDetailsAreKnown() throws Exception
    {
        final Context context = host.game();
        // An instance of the game's IAP extension of its own, so that no product details are cached yet.
        final IAPPlatformExtension iap = new IAPPlatformExtension();
        iap.onActivityCreated( host.game(), null );
        host.settle();

        // Details missing: the game parks the purchase, queries the details, then reports it.
        pay( context, iap, "gems_550", "t1", "GPA.1000-0001" );
        // The game's check marks the purchase valid, so consuming it goes on to report the
        // purchase.
        iap.process( host.game(), "IAPConsume", "{\"token\":\"t1\",\"check\":{\"valid\":true}}" );
        // No event yet, because the product details are still being queried.
        assertEquals( List.of(), events() );
        // receipts() waits on the server, and by then the details have arrived and the event has
        // been logged.
        final List<Map<String, Object>> receipts = receipts();
        // The 4.99 revenue and the USD currency come from the queried details, not from the store
        // record.
        assertEquals( Map.of( "af_content_id", "gems_550", "af_order_id", "GPA.1000-0001", "af_currency", "USD", "af_quantity", 1, "af_revenue", 4.99 ),
                events().get( 0 ).values );
        assertEquals( 1, receipts.size() );
        final Map<String, Object> receipt = receipts.get( 0 );
        assertEquals( "gems_550 4.99 USD GPA.1000-0001", product( receipt ) );
        // Expected "google 1 sig-t1": the billing source, statOnly set to 1, and the record's
        // signature.
        assertEquals( "google 1 sig-t1", receipt.get( "billing" ) + " " + receipt.get( "statOnly" ) + " " + ( (Map<?, ?>) receipt.get( "purchaseInfo" ) ).get( "dataSignature" ) );
        final String[] openUDID = new String[ 1 ];
        // The callback writes the id into the one-slot array, which lets the lambda set a value
        // the test reads afterwards.
        MRGSDevice.getInstance().getOpenUDID( id -> openUDID[ 0 ] = id );
        assertEquals( openUDID[ 0 ], receipt.get( "openUDID" ) );

        // Details known: reported at once.
        pay( context, iap, "gems_550", "t2", "GPA.1000-0002" );
        iap.process( host.game(), "IAPConsume", "{\"token\":\"t2\",\"check\":{\"valid\":true}}" );
        // Index 1 because the first purchase's event is still in the list.
        assertEquals( "GPA.1000-0002", events().get( 1 ).values.get( "af_order_id" ) );
        assertEquals( "gems_550 4.99 USD GPA.1000-0002", product( receipts().get( 1 ) ) );
    }

    @Test
    public void revenueIsWhatWasPaidNothingInTheSandboxTheSalePriceOnSale()
    {
        // Purchase template; %s takes the productId.
        final String purchase = "{\"orderId\":\"GPA.2000-0001\",\"productId\":\"%s\",\"purchaseToken\":\"t3\"}";
        MRGSMetrics.addPurchase( new GooglePurchaseEvent(
                "{\"productId\":\"android.test.purchased\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}",
                String.format( purchase, "android.test.purchased" ), "sig" ) );
        MRGSMetrics.addPurchase( new GooglePurchaseEvent(
                "{\"productId\":\"gems_1200\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\","
                        + "\"original_price\":\"$9.99\",\"original_price_micros\":9990000}",
                String.format( purchase, "gems_1200" ), "sig" ) );
        // The sandbox product logs 0.0 revenue although its details say 990000 micros.
        assertEquals( 0.0, events().get( 0 ).values.get( "af_revenue" ) );
        // On sale, revenue is price_amount_micros, 4990000 / 1e6 = 4.99, not the original 9990000.
        assertEquals( 4.99, events().get( 1 ).values.get( "af_revenue" ) );
        final List<Map<String, Object>> receipts = receipts();
        // A send-now receipt goes to the front of the queue, so the two may be sent in either order.
        receipts.sort( Comparator.comparing( MRGSMetricsPurchaseTest::product ) );
        // The sandbox purchase gets an id of its own; the server has its product's price.
        assertNotEquals( "GPA.2000-0001", receipts.get( 0 ).get( "transactionId" ) );
        // Only the first 31 characters, "android.test.purchased 0.99 USD", are fixed; the
        // generated transaction id follows.
        assertEquals( "android.test.purchased 0.99 USD", product( receipts.get( 0 ) ).substring( 0, 31 ) );
        assertEquals( "gems_1200 4.99 USD GPA.2000-0001", product( receipts.get( 1 ) ) );
    }

    @Test
    public void subscriptionsAndTrialsAreLoggedAsSuch()
    {
        // %s adds an extra field to the subscription details, or nothing.
        final String details = "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\"%s}";
        MRGSMetrics.addPurchase( new GooglePurchaseEvent( String.format( details, "" ), "{\"orderId\":\"GPA.3000-0001\",\"productId\":\"vip\",\"purchaseToken\":\"t4\"}", "sig" ) );
        // The freeTrialPeriod field turns this purchase into a trial event.
        MRGSMetrics.addPurchase( new GooglePurchaseEvent( String.format( details, ",\"freeTrialPeriod\":\"P3D\"" ), "{\"orderId\":\"GPA.3000-0002\",\"productId\":\"vip\",\"purchaseToken\":\"t5\"}", "sig" ) );
        final List<String> got = new ArrayList<>();
        for( final AppsFlyerLib.LoggedEvent e : events() )
            got.add( e.name + " " + e.values );
        // The subscription logs 2.99 revenue. The trial logs 0.0 revenue and uses its order id as
        // trial_method_identifier.
        assertEquals( List.of(
                "af_subscribe {af_currency=USD, af_order_id=GPA.3000-0001, af_revenue=2.99, af_subscription_id=vip, new_subscription=true, subscription_method=google}",
                "af_start_trial {af_currency=USD, af_order_id=GPA.3000-0002, af_revenue=0.0, af_subscription_id=vip, trial_method=google, trial_method_identifier=GPA.3000-0002}" ),
                got );
        // Both the subscription and the trial also send a receipt.
        assertEquals( 2, receipts().size() );
    }
}
