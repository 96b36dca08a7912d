/*
 * Turns a dialog's result code and bundle into a two-flag callback, run on the main thread through
 * the main-looper Handler.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal abstract class GDPRDialogResultReceiver : ResultReceiver(Handler(Looper.getMainLooper())) {

    abstract fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean)

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        val isAccepted = resultCode == Activity.RESULT_OK
        // A null bundle or a missing key means advertising was not accepted.
        val isAdvertisingAccepted = resultData?.getBoolean("ADVERTISING_ACCEPT_RESULT") ?: false
        onAgreementAccepted(isAccepted, isAdvertisingAccepted)
    }
}
