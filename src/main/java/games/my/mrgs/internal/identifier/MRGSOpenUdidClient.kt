/*
 * Finds up to three services in other packages that answer the OPEN_UDID intent action, asks each
 * one for a udid, and picks the udid most of them return. findServices runs once per instance and
 * fills availableServices. getOpenUDID starts a round, sets runningCalls to the number of
 * services, and each reply passes through onCallCompleted, which tallies udids in ratedUdids. The
 * call that ends the round caches the winner or the last error and hands it to queued callbacks on
 * the UI thread, and later requests reuse that result. getOpenUDIDBlocking wraps the callback path
 * with polling and a timeout.
 */
package games.my.mrgs.internal.identifier

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Message
import androidx.annotation.RestrictTo
import androidx.core.content.ContextCompat
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Instances come only from getClient, and each one holds its own discovery and result state.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class MRGSOpenUdidClient private constructor(internal val application: Application) {

    /**
     * Filled once by findServices with at most three component names from other packages; its size
     * sets how many calls a round waits for.
     */
    private val availableServices: MutableList<ComponentName> = ArrayList<ComponentName>()
    private val isFindingServicesCompleted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set when the last call of a round ends; after that, getOpenUDID answers from popularUdid and
     * lastError without making new calls.
     */
    private val isRequestingCompleted: AtomicBoolean = AtomicBoolean(false)
    private val callbacks: MutableList<ResultCallback> =
        Collections.synchronizedList(ArrayList<ResultCallback>())
    private val ratedUdids: MutableMap<String, Int> = LinkedHashMap()
    /**
     * Counts the current round's pending calls; the call that brings it to zero ends the round.
     */
    private val runningCalls: AtomicInteger = AtomicInteger(0)
    /**
     * True while a round is in flight, so concurrent getOpenUDID callers only queue their
     * callback.
     */
    private val isRunning: AtomicBoolean = AtomicBoolean(false)
    /**
     * A single thread, so blocking requests run one after another.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var popularUdid: String? = null
    private var lastError: Exception? = null

    private fun findServices() {
        // The flag is set before the permission check, so a scan is tried only once per instance:
        // if the permission is missing then, the list stays empty even after it is granted.
        if (!isFindingServicesCompleted.compareAndSet(false, true)) {
            return
        }
        if (!hasPermission()) {
            return
        }
        val intent = Intent("games.my.mrgs.intent.action.OPEN_UDID")
        val packageManager = application.packageManager
        val resolveInfoList = packageManager.queryIntentServices(intent, 0)
        for (resolveInfo in resolveInfoList) {
            // Skips the app's own service, so only other packages vote.
            if (resolveInfo.serviceInfo.packageName == application.packageName) {
                continue
            }
            val serviceInfo = resolveInfo.serviceInfo
            val name = ComponentName(serviceInfo.packageName, serviceInfo.name)
            availableServices.add(name)
            // At most three foreign services are queried.
            if (availableServices.size == 3) {
                break
            }
        }
    }

    private fun hasPermission(): Boolean {
        val openUdidPermission = application.packageName + ".permission.OPEN_UDID"
        return ContextCompat.checkSelfPermission(
            application,
            openUdidPermission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun notifyAboutResult() {
        val responseCallbacks = ArrayList<ResultCallback>()
        // The queue is copied and cleared under its lock before posting, so each queued callback
        // hears the result once.
        synchronized(callbacks) {
            responseCallbacks.addAll(callbacks)
            callbacks.clear()
        }
        MRGSThreadUtil.runOnUiThread {
            for (callback in responseCallbacks) {
                val udid = popularUdid
                val lastError = this.lastError
                // Failure is reported only when no udid was chosen and some call failed; otherwise
                // success is delivered, with null when no service returned a udid.
                if (udid.isNullOrEmpty() && lastError != null) {
                    callback.onFailure(lastError)
                } else {
                    callback.onSuccess(udid)
                }
            }
        }
    }

    private fun onCallCompleted() {
        val runningCallsCount = runningCalls.decrementAndGet()
        if (runningCallsCount == 0) {
            isRunning.set(false)
            isRequestingCompleted.set(true)
            // Picks the highest count. The strict comparison keeps the earlier entry on ties, and
            // the first entry is taken even at count 0, so {a=0, b=1, c=1} gives b.
            var maxRate = 0
            var maxEntry: Map.Entry<String, Int>? = null
            for (entry in ratedUdids.entries) {
                val rate = entry.value
                if (maxEntry == null || rate > maxRate) {
                    maxEntry = entry
                    maxRate = rate
                }
            }
            popularUdid = maxEntry?.key
            notifyAboutResult()
        }
    }

    /**
     * Runs the callback path on the executor and polls every 500 ms until any answer arrives; a
     * failure yields null, and future.get throws TimeoutException after 15 seconds.
     */
    @Throws(Exception::class)
    fun getOpenUDIDBlocking(): String? {
        val task = object : Callable<String?> {
            @Volatile
            var result: String? = null
            val hasResponse = AtomicBoolean(false)
            override fun call(): String? {
                getOpenUDID(object : ResultCallback {
                    override fun onFailure(error: Exception) {
                        hasResponse.set(true)
                    }

                    override fun onSuccess(uuid: String?) {
                        result = uuid
                        hasResponse.set(true)
                    }
                })
                while (!hasResponse.get()) {
                    Thread.sleep(500)
                }
                return result
            }
        }
        val future = executorService.submit(task)
        try {
            return future.get(15, TimeUnit.SECONDS)
        } finally {
            // Interrupts a task still polling after the timeout, so it frees the single thread.
            future.cancel(true)
        }
    }

    fun getOpenUDID(callback: ResultCallback) {
        // After a finished round, the cached result is replayed to this callback without new
        // calls.
        if (isRequestingCompleted.get()) {
            callbacks.add(callback)
            notifyAboutResult()
            return
        }
        if (!hasPermission()) {
            callback.onFailure(OpenUDIDServicesPermissionException())
            return
        }
        // Reading isServiceAvailable triggers the one-time service scan.
        if (!isServiceAvailable) {
            callback.onFailure(OpenUDIDServicesNotAvailableException())
            return
        }
        callbacks.add(callback)
        // Only the first caller starts the calls; others wait in the queue for the shared result.
        if (isRunning.getAndSet(true)) {
            return
        }
        // Set before any call is enqueued, so no completion can drop the count to zero early.
        runningCalls.set(availableServices.size)
        val message = Message.obtain(null, WHAT_OPEN_UDID)
        for (componentName in availableServices) {
            val intent = Intent()
            intent.component = componentName
            ApiCall(this, intent, message).enqueue(object : ApiCallback {
                override fun onFailure(call: ApiCall, error: Exception) {
                    lastError = error
                    onCallCompleted()
                }

                override fun onSuccess(call: ApiCall, response: Message) {
                    val data = response.data
                    val udid = data.getString("udid", null)
                    if (!udid.isNullOrEmpty()) {
                        synchronized(ratedUdids) {
                            var udidRate = ratedUdids[udid]
                            // The first sighting stores 0 and each repeat adds 1, so a udid
                            // returned by three services ends with a count of 2.
                            udidRate = if (udidRate != null) udidRate + 1 else 0
                            ratedUdids[udid] = udidRate
                        }
                    }
                    onCallCompleted()
                }
            })
        }
    }

    val isServiceAvailable: Boolean
        get() {
            findServices()
            return availableServices.isNotEmpty()
        }

    interface ResultCallback {
        fun onSuccess(uuid: String?)
        fun onFailure(error: Exception)
    }

    companion object {
        const val WHAT_OPEN_UDID: Int = 1

        @JvmStatic
        fun getClient(context: Context): MRGSOpenUdidClient {
            return MRGSOpenUdidClient(context.applicationContext as Application)
        }
    }
}
