/*
 * Immutable holder that exposes a stored consent record (version, time, advertising choice,
 * publisher and hash) through the MRGSGDPRAcceptedAgreement interface. ComplianceCenter builds it
 * from persisted state.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement

@RestrictTo(RestrictTo.Scope.LIBRARY)
class AcceptedAgreement(
    private val version: Int,
    private val date: Long,
    private val isAdvertisingAccepted: Boolean,
    private val publisher: String,
    private val hash: String
) : MRGSGDPRAcceptedAgreement {

    /**
     * Prints every field, the hash included, so debug logs show the whole record.
     */
    override fun toString(): String {
        return "AcceptedAgreement(version=$version, date=$date, isAdvertisingAccepted=$isAdvertisingAccepted, publisher='$publisher', hash='$hash')"
    }

    override fun getDate(): Long = date

    override fun getGDPRHash(): String = hash

    override fun getPublisher(): String = publisher

    override fun getVersion(): Int = version

    override fun isAdvertisingAccepted(): Boolean = isAdvertisingAccepted
}
