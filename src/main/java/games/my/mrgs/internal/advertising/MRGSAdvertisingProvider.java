package games.my.mrgs.internal.advertising;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * A module that wants the game's ad events.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGSAdvertisingProvider {

    void onAdLoaded(double revenue, @NonNull String adUnit, @NonNull String adNetwork);

    void onAdOpen(@NonNull String adUnit);
}
