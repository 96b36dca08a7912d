/*
 * Process-wide entry point that turns purchase history into metrics events. After
 * initializeBillingWrapper sets up the billing wrapper, each call to trackPurchasesIfAvailable
 * with the billing library's proxy activity fetches the history in the background. It then sends
 * each newly found purchase to MetricsCenter as a history purchase event.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context

import androidx.annotation.NonNull
import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class InAppPurchaseTracker private constructor() {
    private var billingClientWrapper: InAppGoogleBillingClientWrapper? = null

    /**
     * If constructing the wrapper throws NoClassDefFoundError, the field is not assigned, so
     * trackPurchasesIfAvailable does nothing.
     */
    fun initializeBillingWrapper(context: Context) {
        try {
            billingClientWrapper = InAppGoogleBillingClientWrapper()
            billingClientWrapper?.initialize(context)
            MRGSLog.d("InAppPurchaseTracker was initialized.")
        } catch (e: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: ${e.message}")
        }
    }

    fun trackPurchasesIfAvailable(@NonNull activity: Activity) {
        // Acts only when the wrapper exists and the activity's class name equals
        // GOOGLE_BILLING_ACTIVITY_NAME; any other activity is ignored.
        if (billingClientWrapper != null && GOOGLE_BILLING_ACTIVITY_NAME == activity.javaClass.name) {
            MRGSThreadUtil.invokeInBackground { trackPurchases() }
        }
    }

    private fun trackPurchases() {
        val config = MRGSRemoteConfig.getInstance().latestConfig
        // Tracking needs a loaded remote config; with no config yet, or with auto-tracking
        // disabled, nothing is fetched or sent.
        if (config != null && !config.isAutoTrackingDisabled()) {
            billingClientWrapper?.getPurchaseHistory { historyPurchaseSet: Set<InAppHistoryPurchase> ->
                historyPurchaseSet.forEach { purchase ->
                    sendPurchaseRequest(purchase)
                    MRGSLog.d("$TAG sendPurchaseRequest item: ${purchase.productIds}")
                }
            }
        }
    }

    private fun sendPurchaseRequest(purchase: InAppHistoryPurchase) {
        MetricsCenter.getInstance().addHistoryPurchaseEvent(purchase)
    }

    companion object {
        private const val GOOGLE_BILLING_ACTIVITY_NAME = "com.android.billingclient.api.ProxyBillingActivity"
        private val TAG = InAppPurchaseTracker::class.simpleName

        @Volatile
        private var instance: InAppPurchaseTracker? = null
        @JvmStatic
        fun getInstance(): InAppPurchaseTracker {
            // Double-checked locking: the volatile field is read without a lock, and only the
            // first creation synchronizes.
            return instance ?: synchronized(this) {
                instance ?: InAppPurchaseTracker()
                    .also { instance = it }
            }
        }
    }
}
