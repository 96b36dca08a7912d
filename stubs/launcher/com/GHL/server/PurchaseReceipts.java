/*
 * Stand-in for the game SDK's (games.my.mrgs) server side of purchase receipts: the legacy action
 * "BankCheckReceipt" that MRGSMetrics.addPurchase sends (see MRGSRequest.BankCheckReceipt for its
 * params), added to a LegacyHandler with install(). It keeps every receipt per app, in order, as
 * received (with the device's openUDID and the user id), and answers from them:
 * {"billing", "transactionId", "productIdentifier", "price", "currency", "statOnly",
 * "duplicate" (the app had a receipt of this store and transaction already), "purchases" (the
 * app's distinct purchases so far)}. A receipt without billing, transactionId or product
 * identifier gets "errorText" and is not kept. No receipt is checked with a store: a receipt that
 * asks for a check (statOnly 0) gets "checked": false.
 */
package com.GHL.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchaseReceipts
{
    public static final String ACTION = "BankCheckReceipt";

    /** Receipts by app id, in the order received. */
    private final Map<String, List<JSONObject>> m_receipts = new HashMap<>();
    /** "billing/transactionId" of each app's purchases. */
    private final Map<String, Set<String>> m_purchases = new HashMap<>();

    private PurchaseReceipts()
    {
    }

    /** Adds the action to the legacy handler. */
    public static PurchaseReceipts install( final LegacyHandler legacy )
    {
        final PurchaseReceipts receipts = new PurchaseReceipts();
        legacy.action( ACTION, receipts::answer );
        return receipts;
    }

    /** The app's receipts as received, oldest first, as JSON text. */
    public synchronized String receipts( final String appId )
    {
        final List<JSONObject> list = m_receipts.get( appId );
        return new JSONArray( list == null ? new ArrayList<JSONObject>() : list ).toString();
    }

    private synchronized Object answer( final LegacyHandler.Call call ) throws Exception
    {
        final String billing = call.post( "billing" );
        final String transactionId = call.post( "transactionId" );
        final Object productValue = call.post.get( "product" );
        final Map<?, ?> product = productValue instanceof Map ? (Map<?, ?>) productValue : new HashMap<>();
        final Object productId = product.get( "productIdentifier" );
        if( billing == null || billing.isEmpty() )
            throw new IllegalArgumentException( "no billing" );
        if( transactionId == null || transactionId.isEmpty() )
            throw new IllegalArgumentException( "no transactionId" );
        if( !( productId instanceof String ) || ( (String) productId ).isEmpty() )
            throw new IllegalArgumentException( "no product identifier" );
        final boolean statOnly = "1".equals( call.post( "statOnly" ) );

        final JSONObject receipt = new JSONObject( call.post );
        receipt.put( "receivedAt", call.time );
        receipt.put( "openUDID", call.openUDID() );
        List<JSONObject> list = m_receipts.get( call.appId );
        if( list == null )
        {
            list = new ArrayList<>();
            m_receipts.put( call.appId, list );
        }
        list.add( receipt );
        Set<String> purchases = m_purchases.get( call.appId );
        if( purchases == null )
        {
            purchases = new HashSet<>();
            m_purchases.put( call.appId, purchases );
        }
        final boolean duplicate = !purchases.add( billing + "/" + transactionId );

        final JSONObject answer = new JSONObject()
                .put( "billing", billing )
                .put( "transactionId", transactionId )
                .put( "productIdentifier", productId )
                .put( "price", product.get( "price" ) != null ? product.get( "price" ) : JSONObject.NULL )
                .put( "currency", product.get( "localeIdentifier" ) != null ? product.get( "localeIdentifier" ) : JSONObject.NULL )
                .put( "statOnly", statOnly ? 1 : 0 )
                .put( "duplicate", duplicate )
                .put( "purchases", purchases.size() );
        if( !statOnly )
            answer.put( "checked", false );
        return answer;
    }
}
