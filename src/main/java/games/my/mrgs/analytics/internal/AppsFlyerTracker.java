package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the AppsFlyer SDK for AnalyticsImpl: initialises it with the game's dev key and settings,
 * starts it with the first activity, and logs events, purchases (af_purchase) and the total session
 * time to it. Nothing is logged before init.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AppsFlyerTracker extends MRGSAppsFlyer {

    private static final String TAG = "MRGSAppsFlyer";
    /**
     * The store name AppsFlyer gets for an app from Huawei's store.
     */
    private static final String HUAWEI_STORE = "huawei";
    private static final String EVENT_PURCHASE = "af_purchase";
    private static final String EVENT_TOTAL_SESSION = "mrgs_total_session";

    /**
     * Set by AnalyticsImpl before init.
     */
    boolean isHuawei;
    /**
     * The activity AppsFlyer was started with; null until start.
     */
    @Nullable
    Activity currentActivity;
    /**
     * The application context; null until init.
     */
    @Nullable
    Context context;
    @Nullable
    private MRGSAppsFlyerParams params;

    /**
     * @throws RuntimeException when AppsFlyer can't be initialised
     */
    void init(@NonNull Context context, @NonNull MRGSAppsFlyerParams params, boolean anonymize) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.setDebugLog(params.isDebuggable());
        if (isHuawei) {
            appsFlyer.setOutOfStore(HUAWEI_STORE);
        }
        if (MRGSStringUtils.isNotEmpty(params.getAppInviteOneLink())) {
            // The invite links (MRGSAppsFlyerLinkGenerator) are made from this OneLink template.
            appsFlyer.setAppInviteOneLink(params.getAppInviteOneLink());
        }
        appsFlyer.anonymizeUser(anonymize);
        // AppsFlyer then holds its start until setCustomerUserId gives the user id.
        appsFlyer.waitForCustomerUserId(params.getWaitForCustomerUserIdEnabled());
        appsFlyer.init(params.getDevKey(), null, appContext);

        this.context = appContext;
        this.params = params;
        log("initialised with " + params);
    }

    boolean isInitialized() {
        return context != null;
    }

    void start(@NonNull Activity activity) {
        AppsFlyerLib.getInstance().start(activity);
        currentActivity = activity;
        log("started with " + activity.getClass().getName());
    }

    void sendEvent(@NonNull String eventName, @Nullable Map<String, Object> eventValues) {
        if (context == null) {
            MRGSLog.error(TAG + " event " + eventName + " dropped: AppsFlyer is not initialised");
            return;
        }
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
        log("sendEvent " + eventName + " " + eventValues);
    }

    /**
     * Logs af_purchase with the revenue (price, in major units) in its currency.
     */
    void trackPurchase(@NonNull String productId, @NonNull String orderId, @NonNull String currency, int quantity, double price) {
        Map<String, Object> values = new HashMap<>();
        values.put("af_content_id", productId);
        values.put("af_order_id", orderId);
        values.put("af_currency", currency);
        values.put("af_quantity", quantity);
        values.put("af_revenue", price);
        sendEvent(EVENT_PURCHASE, values);
    }

    /**
     * Logs the install's total time in the app, in seconds, as it stands (MRGSApplication's
     * session counters).
     */
    @UiThread
    void trackTotalSession() {
        int totalSessionTime = ((MRGSApplicationImpl) MRGSApplication.getInstance()).getTotalSessionTime();
        Map<String, Object> values = new HashMap<>();
        values.put("total_session_time", totalSessionTime);
        sendEvent(EVENT_TOTAL_SESSION, values);
    }

    void log(@NonNull String message) {
        MRGSLog.d(TAG + " " + message);
    }

    @Nullable
    @Override
    public String getAppsFlyerId() {
        return context != null ? AppsFlyerLib.getInstance().getAppsFlyerUID(context) : null;
    }

    @Override
    public void setCustomerUserId(@NonNull String userId) {
        if (context == null) {
            MRGSLog.error(TAG + " customer user id not set: AppsFlyer is not initialised");
            return;
        }
        if (params != null && params.getWaitForCustomerUserIdEnabled()) {
            // Also lets AppsFlyer start, if it was waiting for the id.
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userId, context);
        } else {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        }
        log("setCustomerUserId " + userId);
    }
}
