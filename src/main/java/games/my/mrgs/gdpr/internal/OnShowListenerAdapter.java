package games.my.mrgs.gdpr.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement;
import games.my.mrgs.gdpr.MRGSGDRPShowResult;

/**
 * Passes the show results to a delegate of the older API (setDelegate): every result, including
 * "nothing to show", counts as accepted, with the advertising flag of the stored acceptance.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class OnShowListenerAdapter implements MRGSGDPR.OnShowListener {

    @NonNull
    private final MRGSGDPR.MRGSGDPRDelegate delegate;

    OnShowListenerAdapter(@NonNull MRGSGDPR.MRGSGDPRDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAgreementAccepted(@NonNull MRGSGDRPShowResult result) {
        MRGSGDPRAcceptedAgreement agreement = result.getAcceptedAgreement();
        delegate.onAgreementAccepted(agreement != null && agreement.isAdvertisingAccepted());
    }

    @Override
    public void onAgreementError(@NonNull MRGSError error) {
        delegate.onAgreementError(error);
    }
}
