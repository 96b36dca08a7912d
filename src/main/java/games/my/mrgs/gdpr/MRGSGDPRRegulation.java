package games.my.mrgs.gdpr;

/**
 * The law an agreement is shown under: the EU's GDPR, or Korea's PIPA when the compliance record
 * says the user is under PIPA.
 */
public enum MRGSGDPRRegulation {
    GDPR,
    PIPA
}
