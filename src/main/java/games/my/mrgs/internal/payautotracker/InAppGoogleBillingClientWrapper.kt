/*
 * Tracks in-app purchases by reading the Play purchase history and keeping a saved set of
 * purchases already seen, so callers receive only newly found ones. initialize builds the billing
 * client, starts an asynchronous connection and loads the saved set from disk. Queries made while
 * disconnected wait in a queue, which onBillingSetupFinished drains once setup succeeds. Each
 * history result is merged into the known set, and the set is then written back encoded. An
 * attempt counter limits automatic reconnects after a disconnect, and getPurchaseHistory resets it
 * so that a new request can retry.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSThreadUtil

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException

internal class InAppGoogleBillingClientWrapper : BillingClientStateListener {
    companion object {
        private const val FILE_NAME = "savedHistoryPurchases.dat"
        /**
         * With the check attemptsCounter <= MAX_CONNECT_ATTEMPTS, the value 1 allows one automatic
         * reconnect: the first connect moves the counter from 0 to 1, a disconnect reconnects and
         * moves it to 2, and a later disconnect no longer reconnects.
         */
        private const val MAX_CONNECT_ATTEMPTS = 1
        private const val CONNECTION_ATTEMPT_DELAY = 3000L

        // BillingActionRunnable's two actions; both start the connection as connectToService does.
        @JvmStatic
        fun runReconnectAfterDisconnect(wrapper: InAppGoogleBillingClientWrapper) = wrapper.connectToService()

        @JvmStatic
        fun runConnectToService(wrapper: InAppGoogleBillingClientWrapper) = wrapper.connectToService()
    }

    private var billingClient: BillingClient? = null

    private val isClientConnected = AtomicBoolean(false)
    /**
     * Stops connectToService from starting a second connection while one is pending; both
     * connection callbacks and a failed startConnection clear it.
     */
    private var connectingInProgress = false
    private var attemptsCounter = 0

    /**
     * Every purchase seen so far, compared by InAppHistoryPurchase equality and restored from and
     * saved to FILE_NAME; it decides which history records count as new.
     */
    private val historyPurchasesSet: MutableSet<InAppHistoryPurchase> = mutableSetOf()

    private val googleRequestQueue: ConcurrentLinkedQueue<() -> Unit> = ConcurrentLinkedQueue()

    private var isGoogleBillingAvailable = false

    fun initialize(context: Context) {
        try {
            // Purchase updates are not handled by the tracker.
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _, _ -> }
                .build()
            isGoogleBillingAvailable = true
        } catch (e: ClassNotFoundException) {
            // Google billing library is missing at runtime.
            isGoogleBillingAvailable = false
        } catch (e: NoClassDefFoundError) {
            // The JVM reports a missing billing library class this way.
            isGoogleBillingAvailable = false
        }
        // Without the library, no connection is started and the saved set is not loaded.
        if (!isGoogleBillingAvailable) return
        connectToService()
        restoreHistoryPurchaseSet()
    }

    private fun connectToService() {
        if (isClientConnected.get() || connectingInProgress) return
        connectingInProgress = true
        MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
        if (attemptsCounter <= MAX_CONNECT_ATTEMPTS) ++attemptsCounter
        // The result arrives later through onBillingSetupFinished or onBillingServiceDisconnected,
        // because this wrapper is the listener.
        MRGSThreadUtil.invokeInBackground {
            try {
                billingClient?.startConnection(this)
            } catch (e: Exception) {
                MRGSLog.d("InAppPurchaseTracker Google Billing connection failed: $e")
                connectingInProgress = false
                isClientConnected.set(false)
            }
        }
    }

    /**
     * Runs the query at once when connected; otherwise it queues the query and starts connecting,
     * so the query runs after an OK setup. If setup fails, queued queries stay until a later
     * successful connection.
     */
    private fun executeGoogleQueryAction(googleQuery: () -> Unit) {
        if (isClientConnected.get()) {
            googleQuery.invoke()
        } else {
            googleRequestQueue.add(googleQuery)
            connectToService()
        }
    }

    internal fun getPurchaseHistoryInternal(type: String, listener: PurchaseHistoryResponseListener) {
        val queryPurchaseParams = QueryPurchaseHistoryParams.newBuilder().setProductType(type).build()
        billingClient?.queryPurchaseHistoryAsync(queryPurchaseParams, listener)
    }

    fun getPurchaseHistory(historyPurchaseResult: (Set<InAppHistoryPurchase>) -> Unit) {
        // When the client is idle and disconnected and the counter has reached
        // MAX_CONNECT_ATTEMPTS, resetting it lets the next disconnect schedule a reconnect again.
        if (!isClientConnected.get() && !connectingInProgress && attemptsCounter >= MAX_CONNECT_ATTEMPTS) {
            attemptsCounter = 0
        }
        // Gets only purchases not yet in historyPurchasesSet; a null history list leaves it empty,
        // and the callback still runs.
        val resultSet = mutableSetOf<InAppHistoryPurchase>()
        executeGoogleQueryAction {
            getPurchaseHistoryInternal(BillingClient.ProductType.INAPP) { _, purchaseHistoryList ->
                handlePurchaseHistoryResult(BillingClient.ProductType.INAPP, purchaseHistoryList, resultSet)
                saveHistoryPurchaseSet()
                historyPurchaseResult(resultSet)
            }
        }
    }

    /**
     * Adds each unknown record to both sets, then drops other known purchases with the same
     * product ids, so the known set keeps one purchase per product-id set. Example: known holds
     * [gem] with token t1; a [gem] record with token t2 is new, so it enters both sets and the t1
     * entry is removed. Records already known change nothing.
     */
    internal fun handlePurchaseHistoryResult(
        type: String,
        purchaseHistoryList: List<PurchaseHistoryRecord>?,
        resultSet: MutableSet<InAppHistoryPurchase>
    ) {
        purchaseHistoryList?.forEach { record ->
            val purchase = InAppHistoryPurchase(record, type)
            if (historyPurchasesSet.add(purchase)) {
                resultSet.add(purchase)
                val duplicatePurchases = historyPurchasesSet.filter { known ->
                    known != purchase
                            && known.productIds.size == purchase.productIds.size
                            && known.productIds.containsAll(purchase.productIds)
                }
                if (duplicatePurchases.isNotEmpty()) historyPurchasesSet.removeAll(duplicatePurchases.toSet())
            }
        }
    }

    private fun proceedRequestQueue() {
        if (googleRequestQueue.isNotEmpty()) {
            // Queued queries run on whichever thread delivers onBillingSetupFinished. Each is taken
            // off the queue as it runs, so one queued meanwhile is not dropped unrun.
            generateSequence { googleRequestQueue.poll() }.forEach { it.invoke() }
        }
    }

    /**
     * Reverses saveHistoryPurchaseSet: the file bytes go through MRGS.decode with the same key
     * bytes, then through Base64, and are parsed as a JSON array. A missing file or a null decode
     * result returns without change.
     */
    private fun restoreHistoryPurchaseSet() {
        val filename = MRGSFileManager.getWritableAppPath() + FILE_NAME
        val data = MRGSFileManager.readFile(filename) ?: return
        val decoded = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()) ?: return
        try {
            val decodeBytes = Base64.decode(decoded, Base64.DEFAULT)
            val parsedJA = JSONArray(String(decodeBytes))
            if (parsedJA.length() == 0) {
                MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                return
            }
            if (historyPurchasesSet.isNotEmpty()) historyPurchasesSet.clear()
            for (i in 0 until parsedJA.length()) {
                val historyPurchaseStr = parsedJA[i].toString()
                // A bad entry is logged and skipped, and the remaining entries are still restored.
                try {
                    historyPurchasesSet.add(InAppHistoryPurchase(historyPurchaseStr))
                } catch (e: JSONException) {
                    MRGSLog.d("Can't create history purchase from $historyPurchaseStr : $e")
                }
            }
            MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchasesSet.size}")
        } catch (e: IllegalArgumentException) {
            MRGSLog.d("Decoded data exception: $e")
        } catch (e: JSONException) {
            // A corrupted file can decode to text that is not a JSON array.
            MRGSLog.d("Decoded data exception: $e")
        }
    }

    /**
     * Writes the whole known set: each purchase as JSON, the array text Base64-encoded and then
     * passed to MRGS.encode with the key that restoreHistoryPurchaseSet uses. Purchases whose
     * toJson throws are left out of the file.
     */
    internal fun saveHistoryPurchaseSet() {
        val filename = MRGSFileManager.getWritableAppPath() + FILE_NAME
        val jsons = JSONArray()
        historyPurchasesSet.forEach {
            try {
                jsons.put(it.toJson())
            } catch (e: JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $it:\n $e")
            }
        }
        val b64 = Base64.encode(jsons.toString().toByteArray(), Base64.DEFAULT)
        val encodeData = MRGS.encode(b64,MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray())
        MRGSFileManager.writeFile(encodeData, filename)
    }

    /**
     * connectingInProgress is cleared for every result. On OK the queued queries run; otherwise
     * they stay queued for the next connection.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connectingInProgress = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            isClientConnected.set(true)
            proceedRequestQueue()
        } else {
            isClientConnected.set(false)
            MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: ${billingResult.debugMessage}")
        }
    }

    override fun onBillingServiceDisconnected() {
        isClientConnected.set(false)
        connectingInProgress = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        // Schedules the reconnect on the main looper after CONNECTION_ATTEMPT_DELAY, and only
        // while the attempt counter allows it.
        if (attemptsCounter <= MAX_CONNECT_ATTEMPTS) {
            Handler(Looper.getMainLooper()).postDelayed(
                { connectToService() },
                CONNECTION_ATTEMPT_DELAY
            )
        }
    }
}
