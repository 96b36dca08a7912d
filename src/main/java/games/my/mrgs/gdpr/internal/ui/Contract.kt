package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context

import androidx.annotation.RestrictTo

/**
 * Between the agreement dialog (View) and its presenter: the presenter loads the page and decides
 * the outcome, the view shows the page and closes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal interface Contract {

    interface View {

        /**
         * The activity the dialog is attached to; null once it is detached.
         */
        fun getActivity(): Activity?

        fun closeDialog()

        fun hideLoader()

        fun onShowContent(content: String, mimeType: String, encoding: String)
    }

    interface Presenter : GdprWebViewProcessor.OnProcessorListener {

        val backgroundColor: Int

        fun loadContent(context: Context)

        fun onBackPressed()

        fun onDetach()
    }
}
