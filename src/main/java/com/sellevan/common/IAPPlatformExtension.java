/*
 * Extends the shared purchase extension to report server-validated purchases to statistics. After
 * validation a purchase goes to the activity's statPurchase and, when the Facebook SDK is
 * initialized, to Facebook purchase events and Flurry. Prices come from cached SkuDetails. When
 * those are missing, the purchase is parked in a set and a product query starts, and
 * on_query_products_complete replays every parked purchase. The base consume handling runs after
 * the reporting whatever its outcome.
 */
package com.sellevan.common;

import android.os.Bundle;

import com.GHL.Log;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.jalsatix.Activity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class IAPPlatformExtension  extends com.jalsatix.IAPPlatformExtension{
    private final String TAG="iap-mrgs";
    /**
     * Purchases waiting for SkuDetails. The set is read and written only inside blocks
     * synchronized on it.
     */
    private Set<Purchase> m_pending_purchase_stat = new HashSet<Purchase>();
    GPActivity m_activity;

    public IAPPlatformExtension(){
        super();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        super.onActivityCreated(activity, savedInstanceState);
        m_activity = (GPActivity) activity;
    }

    @Override
    public void on_consume_purchase(Purchase purchase, JSONObject response){
        try {
            // A response without a "valid" field counts as invalid and is not reported.
            boolean isValide = response.optBoolean("valid", false);
            if(isValide) {
                try {
                    add_valid_purchase(purchase);
                }
                catch (Exception e){
                    Log.e(TAG, "is exception raises during add_valid_purchase.logPayment: "+e);
                }
            } else {
                Log.i(TAG, "dnt sendPaymentInfo for invalid payment, sku: " + getPurchaseProductId(purchase));
            }
        }
        catch (Exception e){
            Log.e(TAG, "is exception raises during sendPaymentInfo: "+e);
            m_activity.onError(e);
        }
        // The base consume handling runs after reporting, even if reporting threw.
        super.on_consume_purchase(purchase, response);
    }

    public void add_valid_purchase(Purchase purchase) {
        String sku = getPurchaseProductId(purchase);

        Log.i(TAG, "addPurchase sku: " + sku);
        SkuDetails details = getSkuDetails(sku);
        // If details are still unknown when a parked purchase is replayed, it is parked again and
        // another query is issued.
        if (details == null) {
            Log.i(TAG, "not found skuDetails, request from store");
            synchronized (m_pending_purchase_stat) {
                m_pending_purchase_stat.add(purchase);
            }
            ArrayList<String> tmp = new ArrayList<>();
            tmp.add(sku);
            on_query_products("inapp", tmp);
            return;
        }

        String originalJson = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        m_activity.statPurchase(details, purchase);

        if (FacebookSdk.isInitialized()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
            // The price is converted from micros to units. Example: 1990000 micros / 1000000 =
            // 1.99 in the SKU's currency.
            logger.logPurchase(new BigDecimal((double) details.getPriceAmountMicros() / 1000000),
                    Currency.getInstance(details.getPriceCurrencyCode()));

            // Flurry payment logging sits inside the Facebook check, so it is skipped when the
            // Facebook SDK is not initialized.
            m_activity.create_FlurryApi().logPayment(purchase, details);
        }
    }

    @Override
    public void on_query_products_complete(){
        try {
            // The set is copied and cleared under the lock and replayed outside it.
            // add_valid_purchase can then re-add to the live set without modifying the collection
            // being iterated.
            Set<Purchase> tmp = new HashSet<Purchase>();
            synchronized (m_pending_purchase_stat){
                for (Purchase p:m_pending_purchase_stat) {
                    tmp.add(p);
                }
                m_pending_purchase_stat.clear();
            }
            for (Purchase p:tmp) {
                add_valid_purchase(p);
            }
        }
        catch (Exception e){
            Log.e(TAG, e.toString());
            m_activity.onError(e);
        }
    }

}
