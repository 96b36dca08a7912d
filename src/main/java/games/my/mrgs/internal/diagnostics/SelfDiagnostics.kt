/*
 * Holds the single CoreDiagnostic instance and turns each failure it reports into a log line and a
 * tracker event.
 */
package games.my.mrgs.internal.diagnostics

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker

import org.json.JSONObject

import java.util.concurrent.TimeUnit

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object SelfDiagnostics {
    /**
     * checkTime is in milliseconds: 60000 for the first two tests and 180000 for APPLICATION_RUN,
     * used as postDelayed delays.
     */
    enum class Tests(val testName: String, val checkTime: Long) {
        CORE_INITIALIZATION("core_initialization", TimeUnit.MINUTES.toMillis(1)),
        TRACKING_SESSIONS("tracking_sessions", TimeUnit.MINUTES.toMillis(1)),
        APPLICATION_RUN("application_run", TimeUnit.MINUTES.toMillis(3))
    }

    @JvmField
    val core = CoreDiagnostic { test: Tests, reason: String, data: Map<String, Any> ->
        onTestFailed(test, reason, data)
    }

    private fun onTestFailed(test: Tests, reason: String, data: Map<String, Any>) {
        try {
            // If converting the nested map to JSON throws, an error is logged with <unknown> data
            // and the event is still tracked.
            val formattedData = JSONObject(data)
            MRGSLog.warning("SelfDiagnostic: test: $test, reason: $reason, data: $formattedData")
        } catch (formatEx: Exception) {
            MRGSLog.error("SelfDiagnostic: test: $test, reason: $reason, data: <unknown>", formatEx)
        }

        val eventName = "mrgs_sdk_self_diagnostic"
        // The event carries its own name, the test name, the reason and the raw snapshot map.
        val eventData: MutableMap<String, Any> = mutableMapOf(
            "customString1" to eventName,
            "customString2" to test.testName,
            "customString3" to reason,
            "customParams" to data
        )
        MRGSTracker.trackEvent(eventName, eventData)
    }
}
