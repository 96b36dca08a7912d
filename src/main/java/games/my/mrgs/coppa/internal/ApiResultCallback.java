package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.utils.MRGSThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "response" object of a COPPA server answer into the result of the request it answers
 * (type SEND_EMAIL or CHECK_EMAIL) and hands it, or the error, to the OnResponseCallback on the
 * main thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ApiResultCallback {

    public static final int SEND_EMAIL = 0;
    public static final int CHECK_EMAIL = 1;

    @NonNull
    private final OnResponseCallback<Object> callback;
    private final int type;

    @SuppressWarnings("unchecked")
    public ApiResultCallback(@NonNull OnResponseCallback<?> callback, int type) {
        this.callback = (OnResponseCallback<Object>) callback;
        this.type = type;
    }

    public void onSuccess(@NonNull JSONObject response) {
        final Object result;
        try {
            result = type == CHECK_EMAIL ? MRGSCheckEmailResult.fromJson(response) : MRGSSendEmailResult.fromJson(response);
        } catch (JSONException e) {
            MRGSLog.error("MRGSCOPPA couldn't read the server's answer: " + response, e);
            onFailure(MRGSCOPPAException.networkError("Couldn't read the server's answer: " + e.getMessage()));
            return;
        }
        MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
    }

    public void onFailure(@NonNull MRGSError error) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
    }
}
