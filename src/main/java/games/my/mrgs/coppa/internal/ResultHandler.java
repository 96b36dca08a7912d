/*
 * Delivers the outcome of the COPPA dialog flow back to registered listeners through Android's
 * ResultReceiver mechanism. The static senders pack either an MRGSError under "error" with
 * RESULT_CANCELED or a Reason ordinal under "result" with RESULT_OK. onReceiveResult unpacks the
 * bundle and calls every listener in the list it was built with, either onShowFailed or
 * onShowFinished. The list is stored by reference, not copied.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ResultHandler extends ResultReceiver {

    private static final String KEY_ERROR = "error";
    private static final String KEY_RESULT = "result";

    @NonNull
    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(@NonNull List<MRGSCOPPA.OnShowResultListener> listeners) {
        // A Handler on the main looper makes onReceiveResult run on the main thread, whichever
        // thread calls send.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    private void notifyError(@NonNull MRGSError error) {

        Log.d("MRGSCOPPA", "NotifyError " + error);

        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(error);
        }
    }

    private void notifyResult(@NonNull MRGSCOPPAShowResult.Reason reason) {

        Log.d("MRGSCOPPA", "NotifyResult " + reason.description);

        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            // Each listener receives its own COPPAShowResult instance wrapping the same reason.
            listener.onShowFinished(new COPPAShowResult(reason));
        }
    }

    // Overridden
    @Override
    public void onReceiveResult(int resultCode, Bundle data) {

        // A null bundle is only logged, and no listener is notified.
        if (data == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }

        // The error key wins over the result key, and resultCode is never read, so a bundle's
        // contents alone decide the branch.
        if (data.containsKey(KEY_ERROR)) {
            MRGSError error = data.getParcelable(KEY_ERROR);
            notifyError(error);
        } else {
            // A bundle without "result" falls back to UNKNOWN. The int is an enum ordinal, so a
            // value written by sendResult as ordinal 2 reads back as values()[2].
            int reasonNumber = data.getInt(KEY_RESULT, MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
            MRGSCOPPAShowResult.Reason reason = MRGSCOPPAShowResult.Reason.values()[reasonNumber];
            notifyResult(reason);
        }
    }

    // Public
    public static void sendError(@Nullable ResultReceiver receiver, @NonNull MRGSError error) {
        // A null receiver makes sending a no-op.
        if (receiver == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ERROR, error);
        receiver.send(Activity.RESULT_CANCELED, bundle);
    }

    public static void sendResult(@Nullable ResultReceiver receiver, @NonNull MRGSCOPPAShowResult.Reason reason) {
        if (receiver == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_RESULT, reason.ordinal());
        receiver.send(Activity.RESULT_OK, bundle);
    }
}
