/*
 * Stand-in for the Google Play Billing library's PurchasesUpdatedListener: gets the outcome of a
 * purchase flow (the purchases, or null when nothing was bought).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases );
}
