package games.my.mrgs.gdpr

/**
 * The end of a showAgreement call that gave no error: the agreement was accepted, or there was
 * nothing to show (accepted and up to date, or the user is not under the regulation).
 */
interface MRGSGDRPShowResult {

    val reason: Reason

    /**
     * The stored acceptance; null unless the reason is AGREEMENT_ACCEPTED.
     */
    val acceptedAgreement: MRGSGDPRAcceptedAgreement?

    enum class Reason {
        AGREEMENT_ACCEPTED,
        NO_AGREEMENT_UPDATES,
        NOT_COMPLIANT
    }
}
