/*
 * Wraps the server's compliance JSON and reads fixed fields once at construction, using defaults
 * for missing keys. ComplianceCenter compares its versions and publisher with stored consent.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ComplianceInfo internal constructor(
        val originalJson: JSONObject
) {

    val country: String = originalJson.optString("country")
    val city: String = originalJson.optString("city")
    /**
     * Each region flag is true only for a positive integer; a missing key or 0 gives false.
     */
    val isUnderGDPR = originalJson.optInt("showGDPR", 0) > 0
    val isUnderPIPA = originalJson.optInt("showPIPA", 0) > 0
    val isUnderCCPA = originalJson.optInt("showCCPA", 0) > 0
    val isUnderCOPPA = originalJson.optInt("showCOPPA", 0) > 0
    /**
     * A missing version defaults to 1, the lowest version ComplianceCenter counts as accepted.
     */
    val agreementVersion = originalJson.optInt("gdprVersion", 1)
    val agreementTime = originalJson.optLong("gdprVersion", 0)

    val publisher: String = originalJson.optString("newPublisher")
    /**
     * A missing value gives 0, which never exceeds a stored agreed version, so no publisher change
     * is reported.
     */
    val publisherAgreementVersion = originalJson.optInt("changingGdprVersion", 0)

    override fun toString(): String {
        return "ComplianceInfo(country=$country, city=$city, isUnderGDPR=$isUnderGDPR, isUnderPIPA=$isUnderPIPA, isUnderCCPA=$isUnderCCPA, isUnderCOPPA=$isUnderCOPPA, agreementVersion=$agreementVersion, agreementTime=$agreementTime, publisher='$publisher', publisherAgreementVersion=$publisherAgreementVersion)"
    }

}
