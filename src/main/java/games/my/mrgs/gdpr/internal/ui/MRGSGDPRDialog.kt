/*
 * Hosts the consent page in a framework DialogFragment that serves as the view for a
 * GdprPresenter. show() packs the options and the result receiver into the arguments, and onCreate
 * builds the presenter from them. onCreateView then builds a hidden WebView behind a centred
 * spinner, and onViewCreated asks the presenter to load content. The WebView's client is a
 * GdprWebViewProcessor bound to the presenter, which later calls back onShowContent, hideLoader
 * and closeDialog. The presenter is detached and dropped in onDestroyView, so its calls are only
 * reached between onCreate and that point.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.MainThread
import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.utils.applyFullScreenMode
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class MRGSGDPRDialog : DialogFragment(), Contract.View {

    private val handler = Handler(Looper.getMainLooper())

    private var presenter: Contract.Presenter? = null
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    @MainThread
    override fun closeDialog() {
        // Stops any pending load so that no further navigation callbacks reach the client during
        // dismissal.
        webView.stopLoading()
        if (dialog == null) {
            showsDialog = false
        }
        // The state-loss variant lets the dismissal go through even if the activity has already
        // saved its state.
        dismissAllowingStateLoss()
    }

    override fun hideLoader() {
        // The 50 ms delay keeps the spinner up briefly after onPageFinished before the WebView is
        // revealed.
        handler.postDelayed(::hideLoaderNow, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("MRGSGDPR", "MRGSGDPRDialog#onCreate")

        // Both arguments are put there by show(); requireNotNull throws if the fragment was
        // created without them.
        val showOptions = requireNotNull(arguments.getParcelable<ShowOptions>("show_options"))
        val resultReceiver = requireNotNull(arguments.getParcelable<ResultReceiver>("receiver"))

        presenter = GdprPresenter(this, showOptions, resultReceiver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!, R.style.GDPRTheme) {
            /**
             * Back goes to the presenter, which reports a rejection rather than simply dismissing.
             */
            override fun onBackPressed() = presenter!!.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = inflater.context
        val root = FrameLayout(context)
        root.setBackgroundColor(presenter!!.backgroundColor)
        // Reapplies full-screen mode whenever window focus changes.
        root.viewTreeObserver.addOnWindowFocusChangeListener {
            applyFullScreenMode()
        }

        webView = WebView(root.context).apply {
            // Starts invisible and is made visible by hideLoaderNow once the page finishes
            // loading.
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )

            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false

            // The presenter is the processor's listener, so accept, error, link and page-finished
            // events go straight to it.
            webViewClient = GdprWebViewProcessor(presenter!!)
            webChromeClient = WebViewLogger("MRGSGDPR")
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                minimumFontSize = 1
                minimumLogicalFontSize = 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = false
                }
            }
        }
        root.addView(webView)

        progressBar = ProgressBar(root.context).apply {
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.CENTER
            }
        }
        root.addView(progressBar)

        return root
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        presenter!!.loadContent(activity!!)
    }

    override fun onShowContent(content: String, mimeType: String, encoding: String) {
        // A null base URL leaves the loaded document at about:blank.
        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null)
    }

    /**
     * Leaving out the super call keeps the dialog's state out of the saved bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Do nothing
    }

    override fun onDestroyView() {
        // Clears the presenter's view reference, so a result post still pending afterwards no
        // longer calls closeDialog on this fragment.
        presenter?.onDetach()
        presenter = null
        super.onDestroyView()
    }

    private fun hideLoaderNow() {
        progressBar.hide()
        webView.show()
    }

    companion object {

        fun show(activity: Activity, showOptions: ShowOptions, receiver: ResultReceiver) {
            // The options go in as arguments, not constructor parameters, so the framework can
            // recreate the fragment with them.
            MRGSGDPRDialog().apply {
                arguments = Bundle().also {
                    it.putParcelable("receiver", receiver)
                    it.putParcelable("show_options", showOptions)
                }
            }.show(activity.fragmentManager, "MRGSGDPR")
        }
    }
}
