package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.AmazonPurchaseEvent;
import games.my.mrgs.CustomPurchaseEvent;
import games.my.mrgs.GooglePurchaseEvent;
import games.my.mrgs.HuaweiPurchaseEvent;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.SamsungPurchaseEvent;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.appsflyer.AppsFlyerPurchaseReceiver;

import java.util.Map;

import org.json.JSONObject;

/**
 * The analytics module, which MRGSModulesManager finds by name (MRGSModules.ANALYTICS) and starts
 * at the SDK's start: it initialises AnalyticsImpl (AppsFlyer) with the MRGSAppsFlyerParams given
 * to MRGService.service, starts AppsFlyer with the first activity, logs the total session time at
 * each start of the app, and as the SDK's AppsFlyer provider gives the AppsFlyer id, takes the
 * game's user id and logs the purchases given to MRGSMetrics.addPurchase (unless the params turn
 * payment forwarding off): subscriptions as af_subscribe, free trials as af_start_trial, the
 * others as af_purchase, each store's through its own AnalyticsImpl method.
 */
final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AppsFlyerProvider, AppsFlyerPurchaseReceiver {

    private static final String TAG = "MRGSAnalytics";

    /**
     * Set once init succeeded.
     */
    @Nullable
    private volatile AnalyticsImpl analytics;
    @Nullable
    private MRGSAppsFlyerParams params;

    public MRGSAnalyticsModule() {
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @NonNull
    @Override
    public String getVersion() {
        return "6.17.2";
    }

    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11407);
    }

    @NonNull
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams serviceParams,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> xmlParams) {
        MRGSModuleParams given = moduleParams.get(MRGSAppsFlyerParams.class);
        MRGSAppsFlyerParams appsFlyerParams = given instanceof MRGSAppsFlyerParams ? (MRGSAppsFlyerParams) given : null;
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.error(TAG + " initialisation failed, cause: no context");
            return false;
        }
        AnalyticsImpl impl = (AnalyticsImpl) MRGSAnalytics.getInstance();
        // A null params object is reported by AnalyticsImpl itself.
        if (!impl.init(context, serviceParams, appsFlyerParams)) {
            return false;
        }
        params = appsFlyerParams;
        analytics = impl;
        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        AnalyticsImpl impl = analytics;
        if (impl != null) {
            impl.start(activity);
            impl.trackTotalSession();
        }
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        // Starts AppsFlyer if the app's start came before init; later calls do nothing.
        AnalyticsImpl impl = analytics;
        if (impl != null) {
            impl.start(activity);
        }
    }

    @Nullable
    @Override
    public String getAppsFlyerId() {
        AnalyticsImpl impl = analytics;
        return impl != null ? impl.getAppsFlyer().getAppsFlyerId() : null;
    }

    @Override
    public void setCustomerUserId(@NonNull String userId) {
        AnalyticsImpl impl = analytics;
        if (impl != null) {
            impl.getAppsFlyer().setCustomerUserId(userId);
        }
    }

    @Override
    public void onPurchase(@NonNull MRGSPurchaseEvent event, @Nullable MRGSRequest.BankCheckReceipt receipt) {
        AnalyticsImpl impl = analytics;
        if (impl == null || params == null) {
            return;
        }
        if (!params.isForwardPaymentsEnabled()) {
            MRGSLog.d(TAG + " purchase not logged: payment forwarding is off");
            return;
        }
        try {
            if (event instanceof CustomPurchaseEvent) {
                MRGSRevenue revenue = ((CustomPurchaseEvent) event).revenue;
                impl.trackPurchase(revenue.getProductId(), revenue.getTransactionId(), revenue.getPriceCurrency(), 1, revenue.getPrice());
                return;
            }
            if (receipt == null) {
                return;
            }
            PaymentCheck check = PaymentCheck.of(receipt, MRGService.getInstance().isTestDevice());
            PaymentCheck.Product product = check.getProduct();
            if (check.isSubscription() && product != null) {
                if (check.isTrial()) {
                    impl.trackTrial(TrialEvent.newEvent(check.getBilling(), check.getTransactionId(), product));
                } else {
                    // A purchase starts a new subscription (new_subscription). A sandbox one has no
                    // revenue.
                    impl.trackSubscription(SubscriptionEvent.newEvent(check.getBilling(), check.getTransactionId(), product,
                            true, check.isSandbox()));
                }
            } else if (event instanceof GooglePurchaseEvent) {
                GooglePurchaseEvent google = (GooglePurchaseEvent) event;
                impl.trackPurchase(google.skuDetails, google.purchaseData, receipt.getQuantity(), 0, check.isSandbox());
            } else if (event instanceof HuaweiPurchaseEvent && receipt.getPurchaseInfo() != null) {
                impl.trackHuaweiPurchase(receipt.getPurchaseInfo(), check.isSandbox());
            } else if (event instanceof SamsungPurchaseEvent && receipt.getPurchaseInfo() != null) {
                impl.trackSamsungPurchase(receipt.getPurchaseInfo(), check.isSandbox());
            } else if (event instanceof AmazonPurchaseEvent) {
                impl.trackAmazonPurchase(amazonState(receipt));
            }
        } catch (RuntimeException e) {
            MRGSLog.error(TAG + " couldn't log the " + event.getClass().getSimpleName() + " to AppsFlyer", e);
        }
    }

    /**
     * The receipt as AnalyticsImpl.trackAmazonPurchase reads it, the price in numbers.
     */
    @NonNull
    private static MRGSMap amazonState(@NonNull MRGSRequest.BankCheckReceipt receipt) {
        MRGSMap product = receipt.getProduct();
        MRGSMap state = new MRGSMap();
        state.put("productIdentifier", product.get("productIdentifier"));
        state.put("price_amount", amountOf(product.get("price")));
        state.put("type", product.get("type"));
        state.put("transaction_id", receipt.getTransactionId() != null ? receipt.getTransactionId() : "");
        state.put("quantity", receipt.getQuantity());
        return state;
    }

    /**
     * The number in a store's price text, e.g. "$1,234.56" gives "1234.56" and "0,99 €" gives
     * "0.99" (the last separator is the decimal one); null when it has no digits.
     */
    @Nullable
    static String amountOf(@Nullable Object price) {
        if (price == null) {
            return null;
        }
        String amount = price.toString().replaceAll("[^0-9.,]", "");
        int decimal = Math.max(amount.lastIndexOf('.'), amount.lastIndexOf(','));
        if (decimal >= 0) {
            amount = amount.substring(0, decimal).replaceAll("[.,]", "") + "." + amount.substring(decimal + 1);
        }
        return amount.replace(".", "").isEmpty() ? null : amount;
    }
}
