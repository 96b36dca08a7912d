/*
 * Drives the consent dialog: it reads the HTML asset named in the options, fills it in through
 * HtmlPageBuilder and passes the result to the view, then reports the outcome. Back presses, load
 * failures and the web client's accept and error callbacks all end in onAgreementAccepted. That
 * method sends a result code and an advertising flag to the ResultReceiver on the main thread,
 * then closes the view. An atomic flag allows only one report per presenter, and onDetach clears
 * the view so later view calls do nothing.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity

import java.io.BufferedReader
import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GdprPresenter(
    private var view: Contract.View?,
    private val showOptions: ShowOptions,
    private val resultReceiver: ResultReceiver
) : Contract.Presenter {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ensures that only the first onAgreementAccepted call sends a result; later calls from back
     * presses or web errors are ignored.
     */
    private val isDialogDismissed = AtomicBoolean(false)

    override val backgroundColor: Int
        get() = showOptions.backgroundColor

    override fun loadContent(context: Context) {
        // An empty asset is turned into an exception so that it takes the same failure path as a
        // missing or unreadable file.
        try {
            // Try load html
            val html = context.assets.open(showOptions.fileName)
                .bufferedReader(Charsets.UTF_8)
                .use(BufferedReader::readText)
                .ifEmpty { throw IllegalStateException("html is empty") }

            // Get ready html
            val processedHtml = HtmlPageBuilder(
                projectId = showOptions.projectId,
                publisher = showOptions.publisher,
                html = html,
                host = showOptions.host,
                localization = showOptions.localization
            ).buildHtml()

            view?.onShowContent(processedHtml, mimeType = "text/html", encoding = "utf-8")
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't read html file from assets: ${showOptions.fileName}", e)
            // On error the agreement is reported as not accepted
            onAgreementAccepted(false, false)
        }
    }

    override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
        // compareAndSet changes false to true only once, so a second call, such as a back press
        // after the page has accepted, sends nothing.
        if (isDialogDismissed.compareAndSet(false, true)) {
            // Posting to the main looper lets this run from any thread, which matters because
            // closeDialog is main-thread only.
            handler.post {
                // RESULT_OK means accepted; the advertising choice travels separately in the
                // bundle under ADVERTISING_ACCEPT_RESULT.
                val result = if (isAccepted) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val resultData = Bundle().apply {
                    putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising)
                }
                resultReceiver.send(result, resultData)
                view?.closeDialog()
            }
        }
    }

    override fun onBackPressed() {
        onAgreementAccepted(false, false)
    }

    override fun onOpenExternalLink(link: String): Boolean {
        Log.d("MRGSGDPR", "MRGSGDPRDialog - Opening external URL - $link")
        // With no attached view or activity the link is dropped, yet true is still returned.
        view?.getActivity()?.also { activity ->
            if (showOptions.isExternalLinksInWebViewAllowed) {
                MRGSWebViewActivity.start(activity, "GDPR", link)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                // If no installed app can handle ACTION_VIEW for the link, it falls back to the
                // in-app web view activity.
                if (intent.resolveActivity(activity.packageManager) == null) {
                    MRGSWebViewActivity.start(activity, "GDPR", link)
                } else {
                    activity.startActivity(intent)
                }
            }
        }
        // Returning true tells the WebView client not to load the URL itself inside the dialog.
        return true
    }

    override fun onPageFinished() {
        view?.hideLoader()
    }

    override fun onDetach() {
        view = null
    }
}
