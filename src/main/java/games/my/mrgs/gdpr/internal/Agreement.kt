package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation

/**
 * The agreement a compliance record calls for: PIPA when the record puts the user under PIPA,
 * else GDPR.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class Agreement(private val compliance: ComplianceInfo) : MRGSGDPRAgreement {

    override fun getRegulation(): MRGSGDPRRegulation =
        if (compliance.isUnderPIPA) MRGSGDPRRegulation.PIPA else MRGSGDPRRegulation.GDPR

    override fun toString(): String {
        return "Agreement(regulation=${getRegulation()}, version=${compliance.agreementVersion}, publisher='${compliance.publisher}')"
    }
}
