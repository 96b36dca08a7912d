package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSRequest;

/**
 * The legacy request of the integration check: GET action "checkIntegration", POST "mrgsPlatform"
 * (the platform the app was started for) and what modules and the check add. It is sent at once
 * and not stored, since only the running check waits for its answer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CheckIntegrationRequest extends MRGSRequest {

    static final String ACTION = "checkIntegration";

    private CheckIntegrationRequest() {
    }

    @NonNull
    public static CheckIntegrationRequest createRequest(@NonNull String platformName) {
        final CheckIntegrationRequest request = new CheckIntegrationRequest();
        request.mGet.put("action", ACTION);
        request.mPost.put("mrgsPlatform", platformName);
        request.mSendingParams.put("SEND_NOW", Boolean.TRUE);
        request.mSendingParams.put("NOT_STORE", Boolean.TRUE);
        return request;
    }

    public void addPostParam(@NonNull String key, @Nullable Object value) {
        mPost.put(key, value);
    }
}
