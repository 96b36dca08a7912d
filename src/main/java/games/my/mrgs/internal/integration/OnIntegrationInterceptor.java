package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * A module that adds to the integration check request before it is sent, and reads the server's
 * result when it arrives.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface OnIntegrationInterceptor {

    void onInterceptRequest(@NonNull CheckIntegrationRequest request);

    void onIntegrationResult(@NonNull CheckIntegrationResult result);
}
