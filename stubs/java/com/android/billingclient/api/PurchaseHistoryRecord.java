/*
 * Stand-in for the Google Play Billing library's PurchaseHistoryRecord: a past purchase read from
 * its JSON (keys "productId" or a "productIds" array, "purchaseToken", "purchaseTime",
 * "developerPayload") with its signature.
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseHistoryRecord
{
    private final String m_json;
    private final String m_signature;
    private final JSONObject m_record;

    public PurchaseHistoryRecord( final String json, final String signature ) throws JSONException
    {
        m_json = json;
        m_signature = signature;
        m_record = new JSONObject( json );
    }

    public String getOriginalJson()
    {
        return m_json;
    }

    public String getSignature()
    {
        return m_signature;
    }

    public List<String> getProducts()
    {
        return StandInStore.products( m_record );
    }

    public String getPurchaseToken()
    {
        return m_record.optString( "purchaseToken" );
    }

    public long getPurchaseTime()
    {
        return m_record.optLong( "purchaseTime" );
    }

    public String getDeveloperPayload()
    {
        return m_record.optString( "developerPayload" );
    }
}
