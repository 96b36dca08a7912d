/*
 * Routes WebView events to a listener. Navigating to about:blank ends the flow, any other
 * navigation is handed off as an external link, a load error is reported as a rejection, and page
 * completion is passed on. The about:blank URL is checked for checkboxAgree and checkboxContact to
 * decide acceptance and the advertising flag.
 */
package games.my.mrgs.gdpr.internal.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GdprWebViewProcessor(
    private val listener: OnProcessorListener
) : WebViewClient() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once about:blank is seen and never reset, so all later navigations are swallowed.
     */
    private var isFinishing = false

    private fun dismissIfNeeded(url: String) {
        val accepted = url.contains("checkboxAgree")
        val withAdvertising = url.contains("checkboxContact")

        // Only an acceptance is reported here; a URL without checkboxAgree sends nothing to the
        // listener.
        if (accepted) {
            listener.onAgreementAccepted(true, withAdvertising)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, desc: String, url: String) {
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onReceivedError: $desc ($errorCode)")
        listener.onAgreementAccepted(false, false)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (isFinishing) return true
        if (url.startsWith("about:blank")) {
            isFinishing = true
            // Handle the result after a short delay
            handler.postDelayed({ dismissIfNeeded(url) }, 128)
            return true
        }
        // The listener's return value decides whether the WebView is kept from loading the URL.
        return listener.onOpenExternalLink(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onPageFinished()
    }

    interface OnProcessorListener {

        fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean = false)

        fun onOpenExternalLink(link: String): Boolean

        fun onPageFinished()
    }
}
