package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;

/**
 * What the user accepted: the agreement's version and date, whether the advertising box was
 * ticked, the publisher at that time and the install's GDPR hash.
 */
public interface MRGSGDPRAcceptedAgreement {

    long getDate();

    @NonNull
    String getGDPRHash();

    @NonNull
    String getPublisher();

    int getVersion();

    boolean isAdvertisingAccepted();
}
