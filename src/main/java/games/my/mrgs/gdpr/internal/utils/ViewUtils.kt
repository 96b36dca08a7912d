package games.my.mrgs.gdpr.internal.utils

import android.app.DialogFragment
import android.view.View

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun View.show() {
    visibility = View.VISIBLE
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun View.hide() {
    visibility = View.GONE
}

/**
 * Hides the status and navigation bars over the dialog's window; they come back for a while on a
 * swipe (immersive sticky).
 */
@Suppress("DEPRECATION")
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun DialogFragment.applyFullScreenMode() {
    val decorView = dialog?.window?.decorView ?: return
    decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}
