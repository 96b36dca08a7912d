package games.my.mrgs.internal.identifier

import android.os.Message

import androidx.annotation.RestrictTo

/**
 * onSuccess receives the service reply. onFailure receives the exception from binding or sending,
 * or one for a null, dead or lost binding.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface ApiCallback {
    fun onFailure(call: ApiCall, error: Exception)

    fun onSuccess(call: ApiCall, response: Message)
}
