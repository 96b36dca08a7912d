/*
 * Data of the billing service stand-in (it has no counterpart in the Billing library): the catalog
 * of products that the store sells, and the purchase records of this install's account, kept in
 * the SharedPreferences file "billing_store" under "purchases" as a JSON array of
 * {"type","json","signature","consumed"}. A new install's account holds one past, consumed
 * purchase. Nothing here adds a record: the stand-in's purchase screen never takes a payment.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInStore
{
    private static final String PREFS = "billing_store";
    private static final String KEY = "purchases";

    private static final String[] CATALOG = {
        "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"description\":\"A pouch of 100 gems.\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}",
        "{\"productId\":\"gems_550\",\"type\":\"inapp\",\"title\":\"550 gems\",\"description\":\"A bag of 550 gems.\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}",
        "{\"productId\":\"gems_1200\",\"type\":\"inapp\",\"title\":\"1200 gems\",\"description\":\"A chest of 1200 gems.\",\"price\":\"$9.99\",\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\"}",
        "{\"productId\":\"starter_pack\",\"type\":\"inapp\",\"title\":\"Starter pack\",\"description\":\"Gems and a hero for a new player.\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}"
    };

    private StandInStore()
    {
    }

    /** The product ids of a purchase JSON: its "productIds" array, or else its "productId". */
    static List<String> products( final JSONObject purchase )
    {
        final List<String> res = new ArrayList<String>();
        final JSONArray ids = purchase.optJSONArray( "productIds" );
        if( ids != null )
        {
            for( int i = 0; i < ids.length(); i++ )
                res.add( ids.optString( i ) );
        }
        else if( purchase.has( "productId" ) )
            res.add( purchase.optString( "productId" ) );
        return res;
    }

    /** Details of the catalog's products of this type that are among skus; unknown ones are left out. */
    static List<SkuDetails> details( final String type, final List<String> skus ) throws JSONException
    {
        final List<SkuDetails> res = new ArrayList<SkuDetails>();
        for( final String json : CATALOG )
        {
            final JSONObject product = new JSONObject( json );
            if( product.getString( "type" ).equals( type ) && skus.contains( product.getString( "productId" ) ) )
                res.add( new SkuDetails( json ) );
        }
        return res;
    }

    /** The account's purchases of this type, consumed or not. */
    static synchronized List<PurchaseHistoryRecord> history( final Context context, final String type ) throws JSONException
    {
        final List<PurchaseHistoryRecord> res = new ArrayList<PurchaseHistoryRecord>();
        final JSONArray records = records( context );
        for( int i = 0; i < records.length(); i++ )
        {
            final JSONObject r = records.getJSONObject( i );
            if( r.getString( "type" ).equals( type ) )
                res.add( new PurchaseHistoryRecord( r.getString( "json" ), r.getString( "signature" ) ) );
        }
        return res;
    }

    /** Marks the account's unconsumed purchase with this token consumed; false when it owns none. */
    static synchronized boolean consume( final Context context, final String token ) throws JSONException
    {
        final JSONArray records = records( context );
        for( int i = 0; i < records.length(); i++ )
        {
            final JSONObject r = records.getJSONObject( i );
            if( !r.optBoolean( "consumed" ) && new JSONObject( r.getString( "json" ) ).optString( "purchaseToken" ).equals( token ) )
            {
                r.put( "consumed", true );
                prefs( context ).edit().putString( KEY, records.toString() ).apply();
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences prefs( final Context context )
    {
        return context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
    }

    private static JSONArray records( final Context context ) throws JSONException
    {
        final String saved = prefs( context ).getString( KEY, null );
        if( saved != null )
            return new JSONArray( saved );

        final JSONObject past = new JSONObject();
        past.put( "orderId", "GPA.0000-0000-0000-00001" );
        past.put( "packageName", context.getPackageName() );
        past.put( "productId", "gems_100" );
        past.put( "purchaseTime", 1700000000000L );
        past.put( "purchaseToken", UUID.randomUUID().toString() );
        past.put( "quantity", 1 );
        final String json = past.toString();

        final JSONObject record = new JSONObject();
        record.put( "type", BillingClient.ProductType.INAPP );
        record.put( "json", json );
        record.put( "signature", sign( json ) );
        record.put( "consumed", true );
        final JSONArray records = new JSONArray().put( record );
        prefs( context ).edit().putString( KEY, records.toString() ).apply();
        return records;
    }

    /** The store's signature of a purchase JSON: a Base64 SHA-256 digest (nothing checks it here). */
    private static String sign( final String json )
    {
        try
        {
            final byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( json.getBytes( "UTF-8" ) );
            return Base64.encodeToString( digest, Base64.NO_WRAP );
        }
        catch( Exception ex )
        {
            throw new IllegalStateException( ex );
        }
    }
}
