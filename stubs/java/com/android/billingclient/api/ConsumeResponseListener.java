/*
 * Stand-in for the Google Play Billing library's ConsumeResponseListener: gets the outcome of a
 * consume and the purchase token it was for.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse( BillingResult billingResult, String purchaseToken );
}
