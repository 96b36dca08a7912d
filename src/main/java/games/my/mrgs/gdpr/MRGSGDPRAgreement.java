package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;

/**
 * The agreement that applies to the user, as the compliance record describes it.
 */
public interface MRGSGDPRAgreement {

    @NonNull
    MRGSGDPRRegulation getRegulation();
}
