package games.my.mrgs.gdpr.internal.statistics

import androidx.annotation.RestrictTo

/**
 * The GDPR statistics: the agreement was shown (open) or accepted; events that couldn't be sent
 * are kept and sent again.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface EventManager {

    fun sendOpenAgreementEvent(appId: String, agreementVersion: Int)

    fun sendAcceptAgreementEvent(projectId: String, agreementVersion: Int, country: String, isAdvertisingAccepted: Boolean)

    fun resendUnsentEvents()
}
