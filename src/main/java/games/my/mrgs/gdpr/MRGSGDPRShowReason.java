package games.my.mrgs.gdpr;

/**
 * Why the agreement has to be shown: NONE when it needn't be, INITIAL when the user has never
 * accepted one, VERSION_UPDATE when a newer version than the accepted one is out, and
 * PUBLISHER_UPDATE when the game has passed to another publisher since the acceptance.
 */
public enum MRGSGDPRShowReason {
    NONE,
    INITIAL,
    VERSION_UPDATE,
    PUBLISHER_UPDATE
}
