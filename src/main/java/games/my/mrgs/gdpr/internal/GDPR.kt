package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.internal.CoppaIml
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * Handles api calls from publisher.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GDPR @VisibleForTesting constructor(
    private val defaultShowParams: MRGSGDPRShowParams = MRGSGDPRShowParams(),
    internal val eventManager: GDPREventManager = GDPREventManager(),
    internal val complianceCenter: ComplianceCenter = ComplianceCenter(VersionHandler(), eventManager),
) : MRGSGDPR() {

    private var onShowListener: MRGSGDPR.OnShowListener? = null
    private var projectId: String? = null
    private var wasPublisherUpdateFileCalled = false
    private var isEUOnly: Boolean = true
    private var localizationLanguage: String = LANG_EN
    private val isInitialized: AtomicBoolean = AtomicBoolean(false)

    private fun checkInitialization() {
        if (!isInitialized.get()) {
            throw IllegalStateException("Setup must be called before call this method")
        }
    }

    /**
     * Decides the show reason. Users who accepted before are only re-prompted when compliance info
     * is known. Then a publisher change wins over a version change. Users who never accepted get
     * INITIAL when isEUOnly is false, when compliance is unknown, or when they are under GDPR or
     * PIPA. Otherwise they get NONE.
     */
    private fun shouldShowInternal(context: Context, projectId: String, isEUOnly: Boolean, callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>) {
        checkCompliance(context, projectId) { complianceInfo: ComplianceInfo? ->
            if (complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                Log.d(TAG, "#shouldShowInternal user has accepted agreement.")
                if (complianceInfo != null) {
                    val agreement: MRGSGDPRAgreement = Agreement(complianceInfo)
                    if (complianceCenter.hasNewPublisher(context)) {
                        Log.d(TAG, "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement")
                        callback.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                    } else if (complianceCenter.hasNewAgreementVersion(context)) {
                        callback.accept(MRGSGDPRShowReason.VERSION_UPDATE, agreement)
                        Log.d(TAG, "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement")
                    } else {
                        callback.accept(MRGSGDPRShowReason.NONE, null)
                        Log.d(TAG, "#shouldShowInternal return: NONE")
                    }
                } else {
                    // No compliance info for a user who already accepted gives NONE, so an offline
                    // start never re-prompts for a publisher or version update.
                    callback.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d(TAG, "#shouldShowInternal return: NONE")
                }
            } else {
                Log.d(TAG, "#shouldShowInternal user has never accepted agreements.")
                val agreement = complianceCenter.getAgreement(context)
                if (!isEUOnly) {
                    Log.d(TAG, "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else if (complianceInfo == null || complianceInfo.isUnderGDPR || complianceInfo.isUnderPIPA) {
                    Log.d(TAG, "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else {
                    Log.d(TAG, "#shouldShowInternal return: NONE, agreement: $agreement")
                    // Unlike the other NONE branches, this one still passes the agreement, so
                    // callers can read it without showing anything.
                    callback.accept(MRGSGDPRShowReason.NONE, agreement)
                }
            }
        }
    }

    /**
     * Method to check if it is necessary to show agreements.
     * @param activity -  the parent activity.
     * @param callback -  with assertion result.
     */
    override fun shouldShowAgreement(activity: Activity, callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>) {
        checkInitialization()
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountryIfNeeded(activity, projectId!!)
        shouldShowInternal(activity, projectId!!, isEUOnly, callback)
    }

    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpa = MRGSCCPA.getInstance(activity)
        // The button stays visible while the stored preference is NOT_SHARING, even when the
        // region check says the user is not under CCPA.
        return ccpa.ccpaUserPreference == MRGSCCPA.USER_PREFERENCE_NOT_SHARING || ccpa.isUnderCCPA
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        return MRGSCCPA.getInstance(activity).ccpaUserPreference
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        MRGSCCPA.getInstance(activity).ccpaUserPreference = preference
    }

    /**
     * Asynchronous methods to check if it is necessary to show agreements. Fetch agreement versions.
     * @param activity -  The parent activity
     * @param appId - the project id
     * @param isEUOnly - if false, the agreement is required regardless of the region
     * @param callback -  with assertion result.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldShowGDPR(activity: Activity, appId: String, isEUOnly: Boolean, callback: MRGSGDPR.MRGSGDPRAsyncStatus?) {
        MRGServiceImpl.setAppContext(activity)
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl)
            .fetchCountryIfNeeded(activity, appId)
        // A null callback still triggers the CCPA country fetch but skips the compliance check.
        if (callback != null) {
            shouldShowInternal(activity, appId, isEUOnly) { reason, agreement ->
                Log.d(TAG, "#shouldShowGDPR: reason - $reason, agreement - $agreement")
                // Any reason other than NONE, including publisher and version updates, maps to
                // true.
                callback.onAsyncStatus(reason != MRGSGDPRShowReason.NONE)
            }
        }
    }

    /**
     * Asynchronous check if the user has the right to pass from GDPR. Ckecks via compliance.
     * @param activity -  Your activity
     * @param projectId - the project id
     * @param callback - with assertion result.
     */
    @Deprecated("Deprecated in Java")
    override fun checkIfUserGetsUnderGDPR(activity: Activity?, projectId: String?, callback: MRGSGDPR.MRGSGDPRAsyncStatus?) {
        MRGServiceImpl.setAppContext(activity)
        // Invalid input only logs and returns. The callback is never invoked in this case.
        if (activity == null || projectId == null || projectId.isEmpty()) {
            val err = "failed, cause: activity - $activity, project - $projectId"
            Log.d(TAG, "#checkIfUserGetsUnderGDPR $err")
            return
        }
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl)
            .fetchCountryIfNeeded(activity, projectId)
        if (callback != null) {
            checkCompliance(activity, projectId) { result ->
                Log.d(TAG, "#checkIfUserGetsUnderGDPR result: $result")
                // Same fallback as shouldShowInternal: unknown compliance means show. PIPA is not
                // considered here.
                val needShow = result == null || result.isUnderGDPR
                callback.onAsyncStatus(needShow)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        // Only the defaults get the COPPA flag, so params passed to showAgreement must enable it
        // themselves.
        defaultShowParams.setAutomaticCOPPAFlowEnabled(true)
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    /**
     * Checks if user agreed with GDPR
     */
    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean = complianceCenter.hasAgreementAcceptedAtLeastOnce(context)

    fun hasNewPublisher(context: Context): Boolean = complianceCenter.hasNewPublisher(context)

    fun hasNewAgreementVersion(context: Context): Boolean = complianceCenter.hasNewAgreementVersion(context)

    /**
     * gets basic information on agreement.
     * @param context - the parent activity or service.
     */
    fun getAgreement(context: Context): MRGSGDPRAgreement {
        return complianceCenter.getAgreement(context)
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreementTime(context: Context): Int {
        return complianceCenter.getAgreementTime(context).toInt()
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        return complianceCenter.getAcceptedAgreement(context)
    }

    /**
     * Updates the compliance values, such as whether an app's user is under GDPR,
     * falling back to the cached ones when the update fails.
     * @param context - the parent activity or service
     * @param projectId - the project id
     * @param callback - which will return all compliance values
     * @See ComplianceInfo
     */
    fun checkCompliance(context: Context, projectId: String, callback: Consumer<ComplianceInfo?>) {
        // Network result first, cached result as fallback. The callback gets null only when both
        // give nothing, and it gets a value even when the update reported an error.
        complianceCenter.update(context, projectId) { info: ComplianceInfo?, error: Exception? ->
            if (error != null) {
                Log.d(TAG, "Couldn't get compliance info cause: ${error.message}", error)
            }
            var complianceInfo: ComplianceInfo? = info

            if (complianceInfo == null) {
                Log.w(TAG, "Couldn't get compliance info from the internet. Looking for cache.")
                complianceInfo = complianceCenter.getLatestComplianceInfo(context)
                if (complianceInfo == null) {
                    Log.w(TAG, "Couldn't get compliance info from the cache.")
                }
            }
            Log.d(TAG, "#checkCompliance result: $complianceInfo")
            callback.accept(complianceInfo)
        }
    }

    /**
     * Sets a listener to manage events or errors.
     * @param listener  - an object to route calls between publisher and module
     * @see OnShowListener
     */
    override fun setOnShowListener(listener: MRGSGDPR.OnShowListener?) {
        onShowListener = listener
    }

    /**
     * Resets CCPA, COPPA and GDPR data.
     */
    override fun resetModule(context: Context) {
        // CCPA and COPPA are reset only when their instances are these implementations. The
        // compliance center is always reset.
        val ccpa = MRGSCCPA.getInstance()
        if (ccpa is MRGSCCPAImpl) {
            ccpa.reset(context)
        }
        val coppa = MRGSCOPPA.getInstance()
        if (coppa is CoppaIml) {
            coppa.reset()
        }
        complianceCenter.reset(context)
    }

    /**
     * Initialization of GDPR
     * @param context - the parent activity or service
     * @param projectId - the project id
     * @param projectSecret - the project secret
     */
    override fun setup(context: Context, projectId: String, projectSecret: String) {
        require(projectId.isNotEmpty()) { "ProjectId cannot be null or empty" }
        require(projectSecret.isNotEmpty()) { "ProjectSecret cannot be null or empty" }
        // Only the first successful setup takes effect. Later calls, even with another projectId
        // or secret, are ignored.
        if (!isInitialized.get()) {
            this.projectId = projectId
            MRGServiceImpl.setAppContext(context)
            MRGSCOPPA.getInstance().setUp(projectId, projectSecret)
            complianceCenter.update(context, projectId)
            isInitialized.set(true)
        }
    }

    fun onStart(activity: Activity) {
        // Works before setup by falling back to the application appId. Without any id the refresh
        // is skipped silently.
        val projectId = if (projectId.isNullOrEmpty()) MRGSApplication.getInstance().appId else projectId
        if (projectId.isNullOrEmpty()) return
        complianceCenter.update(activity, projectId, 3)
    }

    fun onAppStart(activity: Activity) {
        // Unsent events are resent even when no project id is known.
        eventManager.resendUnsentEvents()
        val projectId = if (projectId.isNullOrEmpty()) MRGSApplication.getInstance().appId else projectId
        if (!projectId.isNullOrEmpty()) {
            (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl)
                .fetchCountryIfNeeded(activity, projectId)
        }
    }

    override fun onAgreementAccepted(context: Context, withAdvertising: Boolean) {
        // Acceptance needs the projectId from setup, so setup must come first.
        checkInitialization()
        complianceCenter.acceptCurrentAgreement(context, projectId!!, withAdvertising)
    }

    /**
     * Returns the languages of the available localizations.
     */
    @Deprecated("Deprecated in Java")
    override fun getSupportedLocalizations(context: Context): List<String> {
        val localizations = ArrayList<String>()
        // Entries with an empty language are left out.
        for (l in getLocalizations(context)) if (l.language.isNotEmpty()) localizations.add(l.language)
        return localizations
    }

    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val localizations = ArrayList<MRGSGDPRLocalization>()
        // A missing or empty asset gives an empty list. A single malformed entry is skipped, and
        // the others are kept.
        try {
            context.assets.open("mrgsgdpr_langs.json").let { stream ->
                val json = MRGSStreamUtils.streamToString(stream)
                // Throws IllegalStateException, which the outer catch turns into an empty list.
                check(!json.isNullOrEmpty()) { "Localization json is empty." }
                JSONArray(json).let { localizationArray ->
                    for (i in 0 until localizationArray.length()) {
                        try {
                            val localizationJson = localizationArray.getJSONObject(i)
                            val localization = MRGSGDPRLocalization(localizationJson)
                            localizations.add(localization)
                        } catch (e: Exception) {
                            Log.e(TAG, "Couldn't parse localization, cause: ${e.message}", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't open localizations: mrgsgdpr_langs.json", e)
        }
        return localizations
    }

    /**
     * Sets the agreement file from the assets and shows it
     * @param activity - current activity
     * @param appId - the project id
     * @param filePath - path to agreement xml file in assets directory
     */
    @Deprecated("Deprecated in Java")
    override fun showAgreementAtActivity(activity: Activity, appId: String, filePath: String) {
        MRGServiceImpl.setAppContext(activity)
        // The COPPA flow and the agreement both start from the UI thread. The agreement follows
        // only if COPPA finishes without error.
        MRGSThreadUtil.runOnUiThread {
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, error: MRGSError? ->
                    if (error == null) {
                        Log.d(TAG, "Received COPPA result - $result")
                        showAgreementAtActivityInternal(activity, appId, filePath)
                    } else {
                        // This older path reports a COPPA error only to the listener, since it has
                        // no callback.
                        Log.d(TAG, "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                    }
                }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        if (activity == null) {
            Log.e(TAG, "showDefaultAgreementAtActivity failed, cause: Activity cannot be null")
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
            return
        }
        MRGServiceImpl.setAppContext(activity)
        showAgreementAtActivity(activity, appId, "")
    }

    private fun showAgreementAtActivityInternal(activity: Activity?, appId: String, agreementFile: String) {
        // Overwrites the projectId from setup, and every later call that reads projectId uses this
        // value.
        projectId = appId
        if (activity == null) {
            Log.e(TAG, "showDefaultAgreementAtActivity failed, cause: Activity cannot be null")
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
            return
        }
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl)
            .fetchCountryIfNeeded(activity, appId)
        val localizationMap: MutableMap<String?, MRGSGDPRLocalization> = HashMap()
        val localizations = getLocalizations(activity)
        for (localization in localizations) {
            // Keyed by language, so for duplicate languages the later entry in the json wins.
            localizationMap[localization.getLanguage()] = localization
        }
        // Falls back to "en" when the chosen language has no entry. If "en" is missing too,
        // localization stays null and is resolved later from the asset list.
        var localization = localizationMap[localizationLanguage]
        if (localization == null) {
            localization = localizationMap[LANG_EN]
        }
        // The per-call file names go on copy() rather than on defaultShowParams, which later calls
        // reuse.
        val showParams = defaultShowParams.copy()
        showParams.initialAgreementFile = agreementFile
        showParams.updateAgreementFile = agreementFile
        // Once setPublisherUpdateFile has been called, its value (even null) is kept. Until then
        // the publisher update uses the same file as the other cases.
        showParams.publisherUpdateFile = if (!wasPublisherUpdateFileCalled) agreementFile else defaultShowParams.publisherUpdateFile
        showParams.localization = localization
        showAgreementInternal(activity, showParams)
    }

    /**
     * Shows agreement with saved options
     * @param activity - the parent activity.
     */
    override fun showAgreement(activity: Activity) {
        showAgreement(activity, null, null)
    }

    /**
     * Shows agreement screen with params and callback
     * @param activity - the parent activity.
     * @param params - to setup agreementFiles, localization, shown views and more
     */
    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?) {
        showAgreement(activity, params, null)
    }

    /**
     * Shows agreement screen with params and callback
     *
     * @param activity - the parent activity.
     * @param callback - which will return show event result
     */
    override fun showAgreement(activity: Activity, callback: BiConsumer<MRGSGDRPShowResult, MRGSError>?) {
        showAgreement(activity, null, callback)
    }

    /**
     * Shows agreement screen
     * @param activity - the parent activity.
     * @param params - to setup agreementFiles, localization, shown views and more
     * @param callback - which will return show event result
     */
    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?, callback: BiConsumer<MRGSGDRPShowResult, MRGSError>?) {
        // Runs on the caller's thread, so a missing setup throws synchronously before anything is
        // posted to the UI thread.
        checkInitialization()
        MRGSThreadUtil.runOnUiThread {
            // Passed params replace the defaults entirely, including the automatic COPPA flag;
            // nothing is merged.
            val actualParams = params ?: defaultShowParams
            if (actualParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, error: MRGSError? ->
                    if (error == null) {
                        Log.d(TAG, "Received COPPA result - $result")
                        showAgreementInternal(activity, actualParams, callback)
                    } else {
                        // On a COPPA error the agreement is not shown, and both listener and
                        // callback receive the error.
                        Log.d(TAG, "Received COPPA error - $error")
                        onShowListener?.onAgreementError(error)
                        callback?.accept(null, error)
                    }
                }
            } else {
                showAgreementInternal(activity, actualParams, callback)
            }
        }
    }

    /**
     * Sets an object to manage events or errors
     *
     * @param delegate - an object to route calls between publisher and module
     */
    @Deprecated("Deprecated in Java")
    override fun setDelegate(delegate: MRGSGDPR.MRGSGDPRDelegate?) {
        // A null delegate clears the listener.
        setOnShowListener(delegate?.let { OnShowListenerAdapter(it) })
    }

    /**
     * Sets whether to pop up XML in a built in web browser
     * @param value - sets wether to show on web view
     */
    @Deprecated("Deprecated in Java")
    override fun setUseWebViewForExternalLinks(value: Boolean) {
        defaultShowParams.setUseWebViewForExternalLinks(value)
    }

    /**
     * Sets the background color from integer components
     */
    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    /**
     * Sets the background color from float components, fully opaque
     */
    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // Alpha is fixed at 1.0, fully opaque.
        defaultShowParams.setBackgroundColor(red, green, blue, 1.0f)
    }

    /**
     * Sets the background color from float components
     */
    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    /**
     * Sets the agreement file shown on publisher update
     *
     * @param fileName - path to agreement xml file in assets directory
     */
    @Deprecated("Deprecated in Java")
    override fun setPublisherUpdateFile(fileName: String?) {
        wasPublisherUpdateFileCalled = true
        defaultShowParams.setPublisherUpdateFile(fileName)
    }

    @Deprecated("Deprecated in Java")
    override fun withAdvertising(value: Boolean) {
        defaultShowParams.withAdvertising(value)
    }

    /**
     * Sets whether to show only in EU
     * @param value - if true show only in EU
     */
    override fun onlyEU(value: Boolean) {
        this.isEUOnly = value
    }

    /**
     * Sets the current language
     * @param language - format "en"
     */
    @Deprecated("Deprecated in Java")
    override fun setLocalizationLanguage(language: String?) {
        // Null or empty falls back to "en".
        localizationLanguage = if (language.isNullOrEmpty()) LANG_EN else language
    }

    @Deprecated("Deprecated in Java")
    override fun setUserHasAcceptedAgreement(context: Context, advertising: Boolean, fromDialog: Boolean, appId: String) {
        // projectId is always replaced, but acceptance is stored only when fromDialog is true.
        projectId = appId
        if (fromDialog) {
            complianceCenter.acceptCurrentAgreement(context, appId, advertising)
        }
    }

    /**
     * Decides whether the agreement has to be shown and shows it if so.
     * @param activity  - the parent activity
     * @param params    - show params
     * @param callback  - which will return show event result
     */
    private fun showAgreementInternal(activity: Activity, params: MRGSGDPRShowParams, callback: BiConsumer<MRGSGDRPShowResult, MRGSError>? = null) {
        shouldShowInternal(activity, projectId!!, isEUOnly) { reason, agreement ->
            if (reason == MRGSGDPRShowReason.NONE) {
                // NONE is still reported as a result, via onAgreementAccepted. The reason tells
                // apart "accepted and up to date" from "never accepted but not in scope".
                val result = if (hasAgreementAcceptedAtLeastOnce(activity)) {
                    Log.d(TAG, "#showAgreement: No need to show agreement, cause: All up-to-date.")
                    ShowResult(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES)
                } else {
                    Log.d(TAG, "#showAgreement: No need to show agreement, cause: User is not under GDPR.")
                    ShowResult(MRGSGDRPShowResult.Reason.NOT_COMPLIANT)
                }
                onShowListener?.onAgreementAccepted(result)
                callback?.accept(result, null)
            } else {
                // The reason callback carries no compliance info, so the publisher and country for
                // this show come from the latest cached compliance.
                val latestComplianceInfo = complianceCenter.getLatestComplianceInfo(activity)
                Log.d(TAG, "#showAgreement with reason: $reason and compliance: $latestComplianceInfo")
                showAgreementInternal(activity, params, reason, agreement, latestComplianceInfo, callback)
            }
        }
    }

    /**
     * Resolves the XML agreement file and localization, and shows the agreement to user.
     * @param activity    - the parent activity
     * @param params      - show params with agreement files and localization
     * @param reason      - why the agreement is shown
     * @param agreement   - the agreement to show
     * @param compliance  - info on app and user
     * @param callback    - which will return show event result
     */
    private fun showAgreementInternal(activity: Activity, params: MRGSGDPRShowParams, reason: MRGSGDPRShowReason, agreement: MRGSGDPRAgreement? = null, compliance: ComplianceInfo? = null, callback: BiConsumer<MRGSGDRPShowResult, MRGSError>? = null) {
        // The file depends on the reason, the agreement and whether advertising was already
        // accepted. An empty result aborts with an error to both listener and callback.
        val resolvedFileName = findSuitableXmlFile(params, reason, agreement, complianceCenter.isAdvertisingAccepted(activity))
        if (resolvedFileName.isNullOrEmpty()) {
            val message = "File name can't be null or empty: $resolvedFileName"
            val error = "#showAgreement failed, cause: $message"
            Log.e(TAG, error)
            val mrgsError = MRGSError(-1, message)
            onShowListener?.onAgreementError(mrgsError)
            callback?.accept(null, mrgsError)
            return
        }
        // Localization set on the params takes precedence. Otherwise one is picked from the
        // bundled asset list, and none at all is allowed.
        val initialLocalization = params.localization ?: findSuitableLocalization(getLocalizations(activity))
        val service = MRGService.getInstance() as MRGServiceImpl
        val host = service.host
        // urlHost is passed only when a non-default host is configured. Null leaves the dialog on
        // its default host.
        val urlHost = if (!host.isUsingDefaultHost) host.host else null
        val showOptions = ShowOptions(projectId = projectId!!,
            fileName = resolvedFileName,
            publisher = compliance?.publisher.orEmpty(),
            backgroundColor = params.backgroundColor,
            isExternalLinksInWebViewAllowed = params.isExternalLinksInWebViewAllowed,
            host = urlHost,
            localization = if (initialLocalization != null) {
                Localization(initialLocalization.toJson())
            } else null
        )
        showAgreementInternal(activity, showOptions, compliance, callback)
    }

    private fun showAgreementInternal(activity: Activity, options: ShowOptions, compliance: ComplianceInfo? = null, callback: BiConsumer<MRGSGDRPShowResult, MRGSError>? = null) {
        // A finishing or destroyed Activity cannot host the dialog, so the request fails with an
        // error instead.
        if (activity.isFinishing || activity.isDestroyed) {
            val error = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d(TAG, error)
            val mrgsError = MRGSError(-1, error)
            onShowListener?.onAgreementError(mrgsError)
            callback?.accept(null, mrgsError)
            return
        }
        try {
            activity.checkAssets(options.fileName)
            val projectId = options.projectId
            // The version is read before the dialog opens, and acceptance records this captured
            // value, not whatever is current when the user taps.
            val agreementVersion = complianceCenter.getAgreementVersion(activity)
            val publisher = compliance?.publisher
            // The open event is sent before the dialog is shown. If showing throws, the event has
            // already gone out while the caller gets an error.
            eventManager.sendOpenAgreementEvent(projectId, agreementVersion)
            Log.d(TAG, "#show dialog with options: $options")
            MRGSGDPRDialog.show(activity, options, object : GDPRDialogResultReceiver() {
                override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
                    Log.d(TAG, "MRGSGDPDialog#onAgreementAccepte: isAccepted: $isAccepted, withAdvertising: $withAdvertising")
                    if (isAccepted) {
                        // Advertising consent only accumulates. A later acceptance without
                        // advertising keeps a consent given earlier.
                        val isAdvertisingAccepted = withAdvertising || complianceCenter.isAdvertisingAccepted(activity)
                        complianceCenter.setAgreedVersion(activity, agreementVersion, publisher, isAdvertisingAccepted)
                        // Without compliance info the country in the accept event comes from the
                        // device locale.
                        val country = compliance?.country ?: Locale.getDefault().country
                        eventManager.sendAcceptAgreementEvent(projectId, agreementVersion, country, isAdvertisingAccepted)
                        val reason = MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED
                        val agreement = getAcceptedAgreement(activity)
                        val result = ShowResult(reason, agreement)
                        onShowListener?.onAgreementAccepted(result)
                        callback?.accept(result, null)
                    } else {
                        // Declining stores nothing and is reported as a "Canceled" error.
                        val error = MRGSError(-1, "Canceled")
                        onShowListener?.onAgreementError(error)
                        callback?.accept(null, error)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "#showAgreement failed, cause: ${e.message}", e)
            val mrgsError = MRGSError(-1, "Couldn't showAgreement cause: ${e.message}")
            onShowListener?.onAgreementError(mrgsError)
            callback?.accept(null, mrgsError)
        }
    }

    override fun openLinkInWebView(context: Context, title: String?, url: String) {
        MRGSWebViewActivity.start(context, title, url)
    }

}

private const val TAG = "MRGSGDPR"
private const val LANG_EN = "en"
