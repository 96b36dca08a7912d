/*
 * Checks in-app billing, through Host and through an IAPPlatformExtension instance of its own. The
 * first test queries products, starts a purchase that ends unpaid and sends data that must fail at
 * once. The second pays purchases with pay, which stores a record in the "billing_store"
 * preferences and then calls onPurchasesUpdated with an OK result. It then consumes them with
 * IAPConsume. A consume with a valid check is logged in com.facebook.StandInStore once the
 * product's price is known, while an invalid one is consumed without being logged.
 */
package com.sellevan.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.GHL.launcher.Host;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class IAPPlatformExtensionTest
{
    @Test
    public void requestsQueryProductsAndABuyEndsUnpaid() throws Exception
    {
        final Host host = Host.start();
        host.received();
        // Only known ids come back: "no_such" is dropped, leaving one product.
        assertEquals( "pending", host.request( "IAPQueryProducts", "[\"gems_100\",\"no_such\"]" ) );
        final List<String> got = host.received();
        assertEquals( 1, got.size() );
        final JSONObject answer = new JSONObject( got.get( 0 ).substring( "nativeResponse IAPQueryProducts ".length() ) );
        assertEquals( "success", answer.getString( "status" ) );
        assertEquals( 1, answer.getJSONArray( "products" ).length() );
        assertEquals( "gems_100", answer.getJSONArray( "products" ).getJSONObject( 0 ).getString( "productId" ) );

        // The store's purchase screen takes no payment.
        assertEquals( "pending", host.request( "IAPPurchase", "gems_100" ) );
        assertEquals( List.of( "nativeResponse IAPPurchase {\"status\":\"failed\"}" ), host.received() );

        // A product never queried, data that is no JSON array and an unknown purchase fail at once.
        assertEquals( "failed", host.request( "IAPPurchase", "no_such" ) );
        // The data is not a JSON array.
        assertEquals( "failed", host.request( "IAPQueryProducts", "gems_100" ) );
        // No purchase holds the token "none".
        assertEquals( "failed", host.request( "IAPConsume", "{\"token\":\"none\",\"check\":{\"valid\":true}}" ) );
        assertEquals( List.of(), host.received() );
        host.finish();
    }

    /** Test code only: the account pays for the purchase of this JSON (a store record) and the flow ends paid. */
    public static void pay( final Context context, final IAPPlatformExtension iap, final String json, final String signature ) throws Exception
    {
        addPurchase( context, json, signature );
        // Records the purchase in the store before delivering it to the extension with an OK code.
        iap.onPurchasesUpdated( BillingResult.newBuilder().setResponseCode( BillingClient.BillingResponseCode.OK ).build(), List.of( new Purchase( json, signature ) ) );
    }

    /** Test code only: an unconsumed purchase of the account, as a record of the billing stand-in's store. */
    public static void addPurchase( final Context context, final String json, final String signature ) throws Exception
    {
        final SharedPreferences store = context.getSharedPreferences( "billing_store", Context.MODE_PRIVATE );
        // Appends to the stored array, or to "[]" when none is stored, with consumed set to false.
        final JSONArray records = new JSONArray( store.getString( "purchases", "[]" ) )
            .put( new JSONObject().put( "type", "inapp" ).put( "json", json ).put( "signature", signature ).put( "consumed", false ) );
        // commit writes at once, so the record exists before onPurchasesUpdated runs.
        store.edit().putString( "purchases", records.toString() ).commit();
    }

    private static String purchase( final String sku, final String token ) throws Exception
    {
        // A minimal purchase record with only productId and purchaseToken, e.g. "gems_550" and
        // "t1".
        return new JSONObject().put( "productId", sku ).put( "purchaseToken", token ).toString();
    }

    private static String consume( final String token, final boolean valid )
    {
        // Built by joining strings, so the token must need no JSON escaping.
        return "{\"token\":\"" + token + "\",\"check\":{\"valid\":" + valid + "}}";
    }

    @Test
    public void validPurchasesAreReportedOnceTheirDetailsAreKnown() throws Exception
    {
        // Clears purchases logged by earlier tests, since the counts below are absolute.
        com.facebook.StandInStore.reset();
        final Host host = Host.start(); // the Facebook extension initializes its SDK
        final Context context = host.game();
        // An instance of its own, so that no product details are cached yet.
        final IAPPlatformExtension iap = new IAPPlatformExtension();
        // Starts the instance with no saved state; settle then lets its setup finish before the
        // messages are drained.
        iap.onActivityCreated( host.game(), null );
        host.settle();
        host.received();

        pay( context, iap, purchase( "gems_550", "t1" ), "sig" );
        final String got = host.received().get( 0 );
        final JSONObject bought = new JSONObject( got.substring( "nativeResponse IAPPurchase ".length() ) );
        assertEquals( "success", bought.getString( "status" ) );
        // The purchase JSON comes back unchanged as a string field.
        assertEquals( "{\"productId\":\"gems_550\",\"purchaseToken\":\"t1\"}", bought.getString( "json" ) );

        // Details missing: the purchase is parked, and reported once the queried details arrive.
        assertEquals( "pending", iap.process( host.game(), "IAPConsume", consume( "t1", true ) ) );
        // Nothing is logged yet, because the consume waits for the product details.
        assertEquals( 0, com.facebook.StandInStore.loggedPurchases( context ).length() );
        host.settle();
        assertEquals( List.of( "nativeResponse IAPConsume {\"status\":\"success\",\"token\":\"t1\"}" ), host.received() );
        final JSONArray logged = com.facebook.StandInStore.loggedPurchases( context );
        assertEquals( 1, logged.length() );
        // Amount 4.99 and currency "USD" come from the queried details of gems_550.
        assertEquals( 4.99, Double.parseDouble( logged.getJSONObject( 0 ).getString( "amount" ) ), 1e-9 );
        assertEquals( "USD", logged.getJSONObject( 0 ).getString( "currency" ) );

        // Details known: reported at once. An invalid check is consumed but not reported.
        pay( context, iap, purchase( "gems_550", "t2" ), "sig" );
        assertEquals( "pending", iap.process( host.game(), "IAPConsume", consume( "t2", true ) ) );
        // With the details now known, the second purchase is logged without settle.
        assertEquals( 2, com.facebook.StandInStore.loggedPurchases( context ).length() );
        pay( context, iap, purchase( "gems_550", "t3" ), "sig" );
        assertEquals( "pending", iap.process( host.game(), "IAPConsume", consume( "t3", false ) ) );
        host.settle();
        assertEquals( 2, com.facebook.StandInStore.loggedPurchases( context ).length() );
        // Four messages have built up since the last drain: purchase and consume for t2, then for
        // t3. Index 3 is therefore the consume of t3, which succeeds even with an invalid check.
        assertEquals( "nativeResponse IAPConsume {\"status\":\"success\",\"token\":\"t3\"}", host.received().get( 3 ) );
        host.finish();
    }
}
