/*
 * Records which SDK startup milestones have happened, as boolean flags, and reports a failure
 * through the listener when a milestone does not follow its trigger before a deadline. Three pairs
 * of calls arm and cancel timeouts on a main-looper Handler: core initialization called and
 * finished, lifecycle subscription and app start, and application run called and request sent.
 * When a timeout fires, the matching failure method takes a snapshot of every flag, plus the
 * LifecycleWatcher dump, and passes it with a fixed reason text to onTestFailedListener. Flags are
 * only ever set to true, so a snapshot shows every milestone reached so far.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper

import androidx.annotation.RestrictTo

import games.my.mrgs.internal.lifecycle.LifecycleWatcher

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CoreDiagnostic(
        val onTestFailedListener: (test: SelfDiagnostics.Tests, reason: String, data: Map<String, Any>) -> Unit
) {

    private var isInitProviderCalled = false
    private var isInitProviderCalledWithApp = false
    private var isInitProviderInitializedWatcher = false

    private var noWatcherMissedEvent = false
    private var hasWatcherMissedOneEvent = false
    private var hasWatcherMissedTwoEvents = false
    private var hasWatcherMissedEventBlocked = false

    private var isCoreInitializationCalled = false
    private var isCoreInitializationFinished = false
    private var isSubscribeOnLifecycleCalled = false
    private var isOnAppStartCalled = false
    private var isOnActivityResumeCalled = false

    private var isApplicationRunCalled = false
    private var isApplicationRunWithDeviceIdCalled = false
    private var isApplicationRunRequestCalled = false
    private var isApplicationRunResponseSuccess = false
    private var isApplicationRunResponseFailed = false

    /**
     * Bound to the main looper, so the timeout runnables run on the main thread whichever thread
     * arms them.
     */
    private var checkRunner: Handler = Handler(Looper.getMainLooper())

    /**
     * The runnables are kept in fields so removeCallbacks gets the same instance that was posted;
     * a new lambda would not cancel the pending one.
     */
    private val testCoreInitialization = Runnable { testCoreInitializationFailed() }
    private val testSubscribeOnLifecycle = Runnable { testSubscribeOnLifecycleFailed() }
    private val testApplicationRun = Runnable { testApplicationRunFailed() }

    /**
     * Builds a fresh nested map on each call, grouped into four sections, and reads the
     * LifecycleWatcher dump at report time rather than when events happened.
     */
    private fun collectDiagnostic(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>(
            "init_provider" to mutableMapOf(
                "init_called" to isInitProviderCalled,
                "with_application" to isInitProviderCalledWithApp,
                "session_watcher_initialization_called" to isInitProviderInitializedWatcher
            ),

            "session_watcher" to mutableMapOf(
                "no_missed_event" to noWatcherMissedEvent,
                "missed_one_event" to hasWatcherMissedOneEvent,
                "missed_two_events" to hasWatcherMissedTwoEvents,
                "missed_event_blocked" to hasWatcherMissedEventBlocked,
                "dump" to LifecycleWatcher.getInstance().dump()
            ),

            "core" to mutableMapOf(
                "initialization_called" to isCoreInitializationCalled,
                "initialization_finished" to isCoreInitializationFinished,
                "session_tracking_subscribed" to isSubscribeOnLifecycleCalled,
                "on_app_start_called" to isOnAppStartCalled,
                "on_activity_resume_called" to isOnActivityResumeCalled
            ),

            "application_run" to mutableMapOf(
                "called" to isApplicationRunCalled,
                "with_device_id" to isApplicationRunWithDeviceIdCalled,
                "request_called" to isApplicationRunRequestCalled,
                "response_success" to isApplicationRunResponseSuccess,
                "response_failed" to isApplicationRunResponseFailed,
            )
        )
    }

    /**
     * The server response is added only for a non-null, non-empty string; null or "" leave the
     * snapshot unchanged.
     */
    private fun testApplicationRunFailed(applicationRunServerResponse: String? = null) {
        val test = SelfDiagnostics.Tests.APPLICATION_RUN
        val data = collectDiagnostic()

        if (applicationRunServerResponse != null && applicationRunServerResponse.isNotEmpty()) {
            data["application_run_server_response"] = applicationRunServerResponse
        }

        onTestFailedListener(test, "applicationRun was not sent", data)
    }

    private fun testCoreInitializationFailed() {
        val test = SelfDiagnostics.Tests.CORE_INITIALIZATION
        val data = collectDiagnostic()
        onTestFailedListener(test, "core initialization was not finished", data)
    }

    private fun testSubscribeOnLifecycleFailed() {
        val test = SelfDiagnostics.Tests.TRACKING_SESSIONS
        val data = collectDiagnostic()
        onTestFailedListener(test, "tracking session is broken", data)
    }

    fun onInitProviderCalled() {
        isInitProviderCalled = true
    }

    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true
    }

    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }

    fun missedOneEvent() {
        hasWatcherMissedOneEvent = true
    }

    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked = true
    }

    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true
        // Arms the one-minute CORE_INITIALIZATION timeout. removeCallbacks drops every pending
        // post of the runnable, so one finish cancels repeated arms.
        checkRunner.postDelayed(testCoreInitialization, SelfDiagnostics.Tests.CORE_INITIALIZATION.checkTime)
    }

    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        // Arms the one-minute TRACKING_SESSIONS timeout; only onAppStartCalled cancels it, and
        // onActivityResumeCalled does not.
        checkRunner.postDelayed(testSubscribeOnLifecycle, SelfDiagnostics.Tests.TRACKING_SESSIONS.checkTime)
    }

    fun onAppStartCalled() {
        isOnAppStartCalled = true
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    fun onApplicationRunCalled() {
        // Only the first call arms the three-minute timeout; later calls change nothing.
        if (!isApplicationRunCalled) {
            isApplicationRunCalled = true
            checkRunner.postDelayed(testApplicationRun, SelfDiagnostics.Tests.APPLICATION_RUN.checkTime)
        }
    }

    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    fun onApplicationRunRequestCalled() {
        // Only the first request cancels the timeout, and it cancels only a post already queued; a
        // request before any onApplicationRunCalled leaves nothing to remove.
        if (!isApplicationRunRequestCalled) {
            isApplicationRunRequestCalled = true
            checkRunner.removeCallbacks(testApplicationRun)
        }
    }
}
