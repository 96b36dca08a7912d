/*
 * Writes log lines under the "flurry" tag: one when the activity is created, naming its package,
 * and one for each payment with the product's price in micros and its currency code.
 */
package com.sellevan.common;

import com.GHL.Log;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

/**
 * Flurry analytics of the game. An empty app key leaves it switched off.
 */
public class FlurryApi {
    private static final String TAG = "flurry";
    private final String m_app_key;

    public FlurryApi(String appKey) {
        // A null key is stored as empty, so both methods then skip their work.
        m_app_key = appKey == null ? "" : appKey;
    }

    public void onActivityCreate(GPActivity activity) {
        if (m_app_key.isEmpty()) {
            Log.i(TAG, "no app key, Flurry stays off");
            return;
        }
        Log.i(TAG, "session started for " + activity.getPackageName());
    }

    public void logPayment(Purchase purchase, SkuDetails details) {
        if (m_app_key.isEmpty())
            return;
        Log.i(TAG, "payment " + details.getPriceAmountMicros() + " " + details.getPriceCurrencyCode());
    }
}
