/*
 * Tracks which agreement version the user accepted and compares it with the version the server
 * currently requires. Server data comes from update, which fetches it in the background under a
 * lock. onUpdated then stores it in complianceInfo, may auto-accept, and notifies the callback and
 * listeners on the UI thread. Getters prefer that in-memory value and fall back to what
 * VersionHandler persisted. One order matters: setAgreedVersion arms isAutoAcceptEnabled when the
 * first acceptance ever is version 1, and only the next onUpdated consumes it.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.EventManager
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.internal.api.RetryRequestInterceptor
import games.my.mrgs.utils.MRGSThreadUtil

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONObject

/**
 * The three-argument constructor lets tests inject a RestClient. The public one below builds the
 * default client.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ComplianceCenter @VisibleForTesting internal constructor(
    private val versionHandler: VersionHandler,
    private val eventManager: EventManager,
    private val httpClient: RestClient
) {

    /**
     * Volatile because onUpdated writes it on a background thread while UI code reads it. It stays
     * null until a fetch succeeds, and after that update answers from it without any network call.
     */
    @Volatile
    var complianceInfo: ComplianceInfo? = null
        private set

    /**
     * Set only by setAgreedVersion and cleared by onUpdated before the auto-accept runs, so a
     * server update triggers at most one auto-accept per arming.
     */
    @VisibleForTesting
    var isAutoAcceptEnabled: AtomicBoolean = AtomicBoolean(false)

    /**
     * Serialises background fetches, so concurrent update calls make only one request; later ones
     * find complianceInfo set.
     */
    private val lock: Lock = ReentrantLock()

    /**
     * The list is not synchronised. Notification iterates over a copy, so a listener may remove
     * itself while being called.
     */
    private val listeners = mutableListOf<(ComplianceInfo?, Exception?) -> Unit>()

    constructor(versionHandler: VersionHandler, eventManager: EventManager) : this(
        versionHandler,
        eventManager,
        createHttpClient()
    )

    /**
     * Does nothing unless the current version is above the agreed one. For example, agreed 2 and
     * current 3 stores 3. When no compliance is known, the event falls back to the device locale's
     * country.
     */
    fun acceptCurrentAgreement(context: Context, projectId: String, withAdvertising: Boolean) {
        if (!hasNewAgreementVersion(context)) {
            Log.d("MRGSGDPR", "#acceptCurrentAgreement skipped, cause agreement already accepted")
            return
        }

        val agreementVersion = getAgreementVersion(context)
        val compliance = getLatestComplianceInfo(context)
        setAgreedVersion(
            context = context,
            version = agreementVersion,
            publisher = compliance?.publisher,
            withAdvertising = withAdvertising
        )
        eventManager.sendAcceptAgreementEvent(
            projectId = projectId,
            agreementVersion = agreementVersion,
            country = compliance?.country ?: Locale.getDefault().country,
            isAdvertisingAccepted = withAdvertising
        )
    }

    /**
     * Replays cached info straight away on the caller's thread, so a late subscriber still gets
     * data already loaded.
     */
    fun addOnUpdateComplianceListener(listener: (ComplianceInfo?, Exception?) -> Unit) {
        listeners.add(listener)
        complianceInfo?.let { listener.invoke(it, null) }
    }

    /**
     * -1 from the handler means nothing was ever accepted, so callers get null rather than a
     * record.
     */
    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        val version = getAgreedVersion(context)
        if (version == -1) {
            return null
        }

        return AcceptedAgreement(
            version = version,
            date = getAgreementTime(context),
            isAdvertisingAccepted = isAdvertisingAccepted(context),
            publisher = getAgreedPublisher(context),
            hash = MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash())
        )
    }

    fun getAgreedPublisher(context: Context): String {
        return versionHandler.getAgreedPublisher(context)
    }

    fun getAgreedVersion(context: Context): Int = versionHandler.getAgreedVersion(context)

    /**
     * With nothing in memory or cache, an empty JSON object gives ComplianceInfo's defaults, such
     * as version 1 and empty strings.
     */
    fun getAgreement(context: Context): MRGSGDPRAgreement = Agreement(
        compliance = getLatestComplianceInfo(context) ?: ComplianceInfo(JSONObject())
    )

    fun getAgreementTime(context: Context): Long {
        return complianceInfo?.agreementTime ?: versionHandler.getAgreementTime(context)
    }

    fun getAgreementVersion(context: Context): Int {
        return complianceInfo?.agreementVersion ?: versionHandler.getAgreementVersion(context)
    }

    fun getLatestComplianceInfo(context: Context): ComplianceInfo? {
        return complianceInfo ?: versionHandler.getLatestCompliance(context)
    }

    /**
     * Agreed versions start at 1, and the handler reports -1 when none is stored.
     */
    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        return getAgreedVersion(context) >= 1
    }

    /*
    * Check if a new version shown globally is differ from accepted
    * */
    fun hasNewAgreementVersion(context: Context): Boolean {
        val agreedVersion = getAgreedVersion(context)
        val agreementVersion = getAgreementVersion(context)

        Log.w("MRGSGDPR", "hasNewAgreementVersion - agreedVersion: $agreedVersion, agreementVersion: $agreementVersion")

        // Example: never accepted (-1) against current 1 gives true, while agreed 3 against
        // current 3 gives false.
        return agreementVersion > agreedVersion
    }

    /*
    * It's significant only when user has already accepted agreement at least once.
    * if `changingGdprVersion` is greater than latest agreed by user version, we should observe `newPublisher` field.
    * If it's differ from that stored in state, we should display agreement.
    * */
    fun hasNewPublisher(context: Context): Boolean {
        if (hasAgreementAcceptedAtLeastOnce(context).not()) {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: user has never accepted agreements")
            return false
        }

        // The return inside run leaves hasNewPublisher itself, not just the run block.
        val latestComplianceInfo: ComplianceInfo = getLatestComplianceInfo(context) ?: run {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: compliance is null.")
            return false
        }

        Log.d("MRGSGDPR", "#hasNewPublisher current compliance: $latestComplianceInfo")

        val agreedVersion =  getAgreedVersion(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedVersion: $agreedVersion")

        val agreedPublisher =  getAgreedPublisher(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedPublisher: $agreedPublisher")

        // All three conditions must hold. With changingGdprVersion 4, agreed 3 and a different
        // publisher, the result is true; an agreed version of exactly 1 always yields false.
        val result = latestComplianceInfo.publisherAgreementVersion > agreedVersion &&
                latestComplianceInfo.publisher != agreedPublisher &&
                agreedVersion != 1

        Log.d("MRGSGDPR", "#hasNewPublisher return: $result")

        return result
    }

    fun isAdvertisingAccepted(context: Context): Boolean {
        return versionHandler.isAdvertisingAccepted(context)
    }

    @VisibleForTesting
    fun onUpdated(
        context: Context,
        projectId: String,
        compliance: ComplianceInfo,
        callback: ((ComplianceInfo?, Exception?) -> Unit)?
    ) {
        // Assigned before the caching step so the getters see server data at once, even when it is
        // not persisted.
        complianceInfo = compliance
        Log.d("MRGSGDPR", "#onUpdated received a new compliance: ${complianceInfo}")
        // If incoming agreement version is greater or equal than locally we should cache it
        if (compliance.agreementVersion >= versionHandler.getAgreementVersion(context)) {
            Log.d("MRGSGDPR", "Cached a new agreement")
            versionHandler.setAgreementVersion(context = context, compliance = compliance)
        }
        // Runs only when armed and an acceptance exists. It takes the server's version, publisher
        // and country but keeps the user's earlier advertising choice. Clearing the flag first
        // matters, and setAgreedVersion cannot re-arm it here because a previous record exists.
        if (isAutoAcceptEnabled.get() && hasAgreementAcceptedAtLeastOnce(context)) {
            isAutoAcceptEnabled.set(false)
            Log.d("MRGSGDPR", "First run, auto accept new version: $compliance")
            val agreementVersion = compliance.agreementVersion
            val publisher = compliance.publisher
            val country = compliance.country
            val isAdvertisingAccepted = isAdvertisingAccepted(context)
            setAgreedVersion(
                context = context,
                version = agreementVersion,
                publisher = publisher,
                withAdvertising = isAdvertisingAccepted
            )
            eventManager.sendAcceptAgreementEvent(
                projectId = projectId,
                agreementVersion = agreementVersion,
                country = country,
                isAdvertisingAccepted = isAdvertisingAccepted
            )
        }
        // Called on the fetch thread, so listener work is moved to the UI thread.
        MRGSThreadUtil.runOnUiThread { notifyUpdateListeners(callback) }
    }

    /**
     * Only removes the same function object that was added. It returns false if that object is not
     * registered.
     */
    fun removeOnUpdateConfigListener(listener: (ComplianceInfo?, Exception?) -> Unit): Boolean {
        return listeners.remove(listener)
    }

    fun reset(context: Context) = versionHandler.reset(context)

    fun setAgreedVersion(
        context: Context,
        version: Int,
        publisher: String?,
        withAdvertising: Boolean? = null
    ) {
        // Read before writing, so a first-ever acceptance can be told apart from a later one.
        val acceptedAgreement = getAcceptedAgreement(context)
        Log.d("MRGSGDPR", "#setAgreedVersion previous accepted agreement: $acceptedAgreement")
        // A first acceptance at version 1 arms auto-accept, so the next server update can move the
        // user to the newer version without asking again.
        if (acceptedAgreement == null && version == 1) {
            isAutoAcceptEnabled.set(true)
        }

        versionHandler.setAgreedVersion(context, version, publisher, withAdvertising)

        Log.d("MRGSGDPR", "#setAgreedVersion new accepted agreement: ${getAcceptedAgreement(context)}")
    }

    fun update(
        context: Context,
        projectId: String,
        attempts: Int = 0,
        callback: ((ComplianceInfo?, Exception?) -> Unit)? = null
    ) {
        // Fast path on the caller's thread: the callback runs synchronously, and listeners are not
        // notified.
        if (complianceInfo != null) {
            callback?.invoke(complianceInfo, null)
            return
        }

        MRGSThreadUtil.invokeInBackground(Runnable {
            try {
                lock.lock()

                // Checked again under the lock because a parallel call may have filled it while
                // this one waited.
                if (complianceInfo == null) {
                    // If the instance is not an MRGServiceImpl, the cast throws and the catch
                    // block reports it as a failure.
                    val mrgService = MRGService.getInstance() as MRGServiceImpl
                    // Derives a per-call client that adds a retry interceptor using the caller's
                    // attempt count, plus host swapping.
                    val httpClient = httpClient
                        .newBuilder()
                        .addInterceptor(RetryRequestInterceptor(attempts))
                        .addInterceptor(HostSwapInterceptor())
                        .build()
                    val request = HttpRequest.Builder()
                        .url(mrgService.host.complianceInfo(projectId))
                        .get()
                        .build()

                    val response = httpClient.newCall(request).execute()
                    // A non-success code or an empty body becomes an IOException, so both go
                    // through the single failure path below.
                    if (!response.isSuccessful()) {
                        throw IOException("Couldn't get success response: ${response.code()}")
                    }

                    val json = response.body()
                    if (json.isNullOrEmpty()) {
                        throw IOException("Response is null")
                    }

                    // The payload must sit under a top-level "response" object; otherwise a
                    // JSONException reaches the catch block.
                    val responseData = JSONObject(json).getJSONObject("response")
                    onUpdated(context, projectId, ComplianceInfo(responseData), callback)
                } else {
                    // Another thread already loaded the data, so only this callback is told;
                    // listeners were notified by that thread.
                    MRGSThreadUtil.runOnUiThread { notifyCallbackOnSuccess(callback) }
                }
            } catch (e: Exception) {
                // Any failure, parsing included, leaves complianceInfo null, so a later update
                // tries the network again.
                Log.e("MRGSGDPR", "#update failed, cause: $e")
                MRGSThreadUtil.runOnUiThread { notifyCallbackOnFailure(callback, e) }
            } finally {
                lock.unlock()
            }
        })
    }

    private fun notifyCallbackOnSuccess(callback: ((ComplianceInfo?, Exception?) -> Unit)?) {
        callback?.invoke(complianceInfo, null)
    }

    /**
     * Unlike the cached-success path, a failure also reaches every registered listener, with null
     * info.
     */
    private fun notifyCallbackOnFailure(callback: ((ComplianceInfo?, Exception?) -> Unit)?, e: Exception) {
        callback?.invoke(null, e)
        listeners.toList().forEach { listener -> listener.invoke(null, e) }
    }

    private fun notifyUpdateListeners(callback: ((ComplianceInfo?, Exception?) -> Unit)?) {
        callback?.invoke(complianceInfo, null)
        listeners.toList().forEach { listener -> listener.invoke(complianceInfo, null) }
    }

    companion object {
        /**
         * Five-second connect and read timeouts apply to every fetch derived from this client.
         */
        private fun createHttpClient(): RestClient {
            return RestClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
        }
    }
}
