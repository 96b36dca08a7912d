/*
 * Stand-in for the Google Play Billing library's Purchase: a purchase read from its JSON (keys
 * "productId" or a "productIds" array, "purchaseToken") with the signature that comes with it. Two
 * purchases with the same JSON and signature are equal.
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase
{
    private final String m_json;
    private final String m_signature;
    private final JSONObject m_purchase;

    public Purchase( final String json, final String signature ) throws JSONException
    {
        m_json = json;
        m_signature = signature;
        m_purchase = new JSONObject( json );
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
        return StandInStore.products( m_purchase );
    }

    public String getPurchaseToken()
    {
        return m_purchase.optString( "purchaseToken" );
    }

    @Override
    public boolean equals( final Object other )
    {
        if( !( other instanceof Purchase ) )
            return false;
        final Purchase p = (Purchase) other;
        return m_json.equals( p.m_json ) && String.valueOf( m_signature ).equals( String.valueOf( p.m_signature ) );
    }

    @Override
    public int hashCode()
    {
        return m_json.hashCode();
    }
}
