/*
 * Stand-in for the Google Play Billing library's SkuDetails: a product's details, read from their
 * JSON (keys "productId", "price_amount_micros", "price_currency_code").
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails
{
    private final String m_json;
    private final JSONObject m_details;

    public SkuDetails( final String json ) throws JSONException
    {
        m_json = json;
        m_details = new JSONObject( json );
    }

    public String getOriginalJson()
    {
        return m_json;
    }

    public String getSku()
    {
        return m_details.optString( "productId" );
    }

    public long getPriceAmountMicros()
    {
        return m_details.optLong( "price_amount_micros" );
    }

    public String getPriceCurrencyCode()
    {
        return m_details.optString( "price_currency_code" );
    }
}
