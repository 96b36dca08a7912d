/*
 * Holds a show-result reason and an optional accepted agreement, which defaults to null, and
 * exposes both through the MRGSGDRPShowResult interface and a readable toString.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ShowResult(
    override val reason: MRGSGDRPShowResult.Reason,
    private val agreement: MRGSGDPRAcceptedAgreement? = null
) : MRGSGDRPShowResult {

    override val acceptedAgreement: MRGSGDPRAcceptedAgreement?
        get() = agreement

    override fun toString(): String {
        return "ShowResult(reason=$reason, agreement=$agreement)"
    }
}
