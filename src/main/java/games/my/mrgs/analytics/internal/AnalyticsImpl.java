/*
 * Routes analytics calls to one AppsFlyerTracker held for the object's lifetime. init must succeed
 * before start has any effect, and the tracker's context, used by subscription and trial logging,
 * comes from there. The purchase methods for Amazon, Huawei, Google Play, Samsung and direct calls
 * read product id, price, currency and type. They silently drop an event when a required value is
 * missing and convert micros to currency units. Each then hands the result to the tracker's
 * trackPurchase.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

/*
 * MRGSService home module - Analytics.
 * This is a high level implementation of MRGSAnalytics features.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AnalyticsImpl extends MRGSAnalytics {

    private static final String TAG = "MRGSAnalytics";
    /**
     * The single tracker behind every call; getAppsFlyer exposes this same instance, so changes
     * made through it affect all tracking here.
     */
    private final AppsFlyerTracker appsFlyer = new AppsFlyerTracker();

    /**
     * Any parse or cast failure, or a null map, yields "", so a bad purchase string never stops
     * tracking.
     */
    @NonNull
    private String getGoogleOrderId(String purchaseJson) {
        try {
            final MRGSMap json = MRGSJson.mapWithString(purchaseJson);
            if (json != null) {
                return (String) json.get("orderId", "");
            }
        }
        catch (Exception ignored) {}
        return "";
    }

    /**
     * A missing key or a non-string value both give "".
     */
    @NonNull
    private String getTransactionId(@NonNull MRGSMap paywallState) {
        try {
            return (String) paywallState.get("transaction_id", "");
        }
        catch (Exception ignored) {}
        return "";
    }

    /**
     * A null params returns false before the tracker is touched and records the problem for the
     * integration check. The Huawei flag is set on the tracker before its init runs.
     */
    public boolean init(@NonNull Context context, @NonNull MRGServiceParams serviceParams, @Nullable MRGSAppsFlyerParams params) {
        if (params == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "AppsFlyerParams is null");
            MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
            return false;
        }
        boolean huawei = serviceParams.getPlatform() == MRGSPlatform.HUAWEI;
        appsFlyer.isHuawei = huawei;

        try {
            appsFlyer.init(context, params, serviceParams.isUserAnonymizationEnabled());
            return true;
        }
        catch (RuntimeException e) {
            // A RuntimeException from tracker init is reported the same way and turns into false
            // instead of propagating.
            MRGSIntegrationCheck.getInstance().addProblems(TAG,"init error: " + e);
            MRGSLog.error(TAG + " init error", e);
            return false;
        }
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map<String, Object> eventValues) {
        appsFlyer.sendEvent(eventName, eventValues);
    }

    public void start(@NonNull Activity activity) {
        // Ignored until init has succeeded, and skipped while the tracker already holds an
        // activity.
        if (appsFlyer.isInitialized() && appsFlyer.currentActivity == null) {
            appsFlyer.start(activity);
        }
    }

    /**
     * Unlike the other stores, price_amount is already in currency units and is not scaled.
     * Currency is optional, and there is no sandbox zeroing. Events without product id, price or
     * type are dropped.
     */
    public void trackAmazonPurchase(@NonNull MRGSMap paywallState) {
        Object productId = paywallState.get("productIdentifier");
        Object price = paywallState.get("price_amount");
        Object currency = paywallState.get("price_currency_code");
        Object type = paywallState.get("type");
        int quantity = (Integer) paywallState.get("quantity", 1);
        if (productId == null || price == null || type == null) {
            return;
        }

        String productIdString = productId.toString();
        String transactionId = getTransactionId(paywallState);
        double priceDouble = Double.parseDouble(price.toString());
        String currencyString = currency == null ? null : currency.toString();
        // A null or empty currency code defaults to "USD".
        if (! MRGSStringUtils.isNotEmpty(currencyString)) {
            currencyString = "USD";
        }
        appsFlyer.trackPurchase(productIdString, transactionId, currencyString, quantity, priceDouble);
    }

    /**
     * Tracking Huawei purchase event.
     *
     * @param eventState Paywall State as MRGSMap.
     */
    public void trackHuaweiPurchase(@NonNull MRGSMap eventState, boolean sandbox) {
        // Requires product id, price in micros, currency and type; quantity defaults to 1 when
        // absent.
        Object productId = eventState.get("productId");
        Object price = eventState.get("price_amount_micros");
        Object currency = eventState.get("price_currency_code");
        Object type = eventState.get("type");
        Object localPrice = eventState.get("discount_price");
        int quantity = (Integer) eventState.get("quantity", 1);
        if (productId == null || price == null || currency == null || type == null) {
            return;
        }

        String productIdString = productId.toString();
        String transactionId = getTransactionId(eventState);
        double priceDouble = Double.valueOf(price.toString()) * 0.000001;
        double localPriceDouble = localPrice == null ? 0 : Double.valueOf(localPrice.toString());
        String currencyString = currency.toString();
        // In sandbox the price is always 0. Otherwise a nonzero discount_price wins over the
        // micros price. For example, micros 990000 gives 0.99, but a discount_price of 0.5 sends
        // 0.5.
        double realPrice = sandbox ? 0 : (localPriceDouble != 0 ? localPriceDouble : priceDouble);
        appsFlyer.trackPurchase(productIdString, transactionId, currencyString, quantity, realPrice);
    }

    /**
     * Google Play variant: the product fields come from productJson, and an unparsable string ends
     * the call with nothing tracked.
     */
    public void trackPurchase(String productJson, String purchaseJson, int quantity, double localPrice, boolean sandbox) {
        MRGSMap productMap = MRGSJson.mapWithString(productJson);

        if (productMap == null) return;

        Object productId = productMap.get("productId");
        Object price = productMap.get("price_amount_micros");
        Object currency = productMap.get("price_currency_code");
        Object type = productMap.get("type");

        if (productId == null || price == null || currency == null || type == null) {
            return;
        }

        String productIdString = productId.toString();
        // The order ID comes from the purchase JSON, not the product JSON, and is "" when absent.
        String orderId = getGoogleOrderId(purchaseJson);
        double priceDouble = Double.valueOf(price.toString()) * 0.000001;
        String currencyString = currency.toString();
        // The caller's localPrice replaces the converted micros price when nonzero; sandbox always
        // sends 0.
        double realPrice = sandbox ? 0 : (localPrice != 0 ? localPrice : priceDouble);
        appsFlyer.trackPurchase(productIdString, orderId, currencyString, quantity, realPrice);
    }

    public void trackPurchase(String productId, String orderId, String currencyCode, int quantity, double priceAmount) {
        // Drops the event when any id or the currency is null; priceAmount is forwarded as given,
        // with no micros scaling.
        if (productId == null || orderId == null || currencyCode == null) return;
        appsFlyer.trackPurchase(productId, orderId, currencyCode, quantity, priceAmount);
    }

    /**
     * Tracking Samsung purchase event.
     *
     * @param eventState Paywall State as MRGSMap.
     */
    public void trackSamsungPurchase(@NonNull MRGSMap eventState, boolean sandbox) {
        // Same rules as the Huawei variant: required keys, micros scaling, and a discount_price
        // override unless sandbox.
        Object productId = eventState.get("productId");
        Object price = eventState.get("price_amount_micros");
        Object currency = eventState.get("price_currency_code");
        Object type = eventState.get("type");
        Object localPrice = eventState.get("discount_price");
        int quantity = (Integer) eventState.get("quantity", 1);
        if (productId == null || price == null || currency == null || type == null) {
            return;
        }

        String productIdString = productId.toString();
        String transactionId = getTransactionId(eventState);
        double priceDouble = Double.valueOf(price.toString()) * 0.000001;
        double localPriceDouble = localPrice == null ? 0 : Double.valueOf(localPrice.toString());
        String currencyString = currency.toString();
        double realPrice = sandbox ? 0 : (localPriceDouble != 0 ? localPriceDouble : priceDouble);
        appsFlyer.trackPurchase(productIdString, transactionId, currencyString, quantity, realPrice);
    }

    /**
     * Tracks subscription start event.
     * Creates the af_subscribe event with parameters with the same names as in {@link SubscriptionEvent} object.
     * @param subscription is an object for packing subscription data.
     */
    public void trackSubscription(@NonNull SubscriptionEvent subscription) {
        // Logs af_subscribe straight through the AppsFlyer singleton with the tracker's context,
        // bypassing the tracker's sendEvent, then writes the event to the tracker log.
        AppsFlyerLib.getInstance().logEvent(appsFlyer.context, "af_subscribe", subscription.toMap());
        appsFlyer.log("sendSubscription  " + subscription);
    }

    public void trackTotalSession() {
        // Always posted to the UI thread, whatever thread calls this.
        MRGSThreadUtil.runOnUiThread(appsFlyer::trackTotalSession);
    }

    /**
     * Tracks trial start event.
     * Creates the af_start_trial event with parameters with the same names as in {@link TrialEvent} object.
     * @param trial is an object for packing trial data.
     */
    public void trackTrial(@NonNull TrialEvent trial) {
        // Logs af_start_trial the same direct way as subscriptions.
        AppsFlyerLib.getInstance().logEvent(appsFlyer.context, "af_start_trial", trial.toMap());
        appsFlyer.log("sendTrial  " + trial);
    }

    @Override
    @NonNull
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

}
