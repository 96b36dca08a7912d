/*
 * Chrome client for a WebView that maps each console message's level to a log priority and adds
 * its source and line.
 */
package games.my.mrgs.gdpr.internal.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.annotation.RestrictTo

/**
 * Writes the page's console messages to the log under the given tag.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class WebViewLogger(private val tag: String) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Log.e(tag, message)
            ConsoleMessage.MessageLevel.WARNING -> Log.w(tag, message)
            else -> Log.d(tag, message)
        }
        // Returning true marks the message as handled by this client.
        return true
    }
}
