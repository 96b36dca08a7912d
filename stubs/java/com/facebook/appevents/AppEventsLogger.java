/*
 * Stand-in for the Facebook SDK's AppEventsLogger: logPurchase keeps each purchase (amount,
 * currency, app id, time) per install; read them with StandInStore.loggedPurchases(context).
 */
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookException;
import com.facebook.StandInStore;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Keeps purchases in a local per-install store for tests to read back, whereas the SDK's
 * AppEventsLogger batches events and sends them to Facebook's servers.
 */
public class AppEventsLogger
{
    private final Context m_context;
    private final String m_appId;

    private AppEventsLogger(Context context, String appId)
    {
        m_context = context;
        m_appId = appId;
    }

    public static AppEventsLogger newLogger(Context context)
    {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String appId = StandInStore.readAppId(app);
        if (appId == null) {
            throw new FacebookException("No com.facebook.sdk.ApplicationId meta-data in the AndroidManifest.xml");
        }
        return new AppEventsLogger(app, appId);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency)
    {
        if (purchaseAmount == null || currency == null) {
            android.util.Log.w("FBStandIn", "logPurchase needs an amount and a currency");
            return;
        }
        StandInStore.recordPurchase(m_context, m_appId, purchaseAmount, currency.getCurrencyCode());
    }
}
