package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * One share's outcome. Two reports may come for a share, the chosen target from
 * MRGSShareBroadcastReceiver and the chooser's result code through the share screen: the first one
 * ends the share (the share dialog is no longer running, the receiver's listener is cleared) and
 * goes to the caller's callback; a later one is ignored.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class ShareCallbackAdapter implements BiConsumer<MRGSShareResult, MRGSError> {

    @NonNull
    private final MRGSApplicationImpl application;
    @Nullable
    private final BiConsumer<MRGSShareResult, MRGSError> callback;
    private boolean delivered = false;

    ShareCallbackAdapter(@NonNull MRGSApplicationImpl application,
                         @Nullable BiConsumer<MRGSShareResult, MRGSError> callback) {
        this.application = application;
        this.callback = callback;
    }

    @Override
    public void accept(MRGSShareResult result, MRGSError error) {
        synchronized (this) {
            if (delivered) {
                MRGSLog.d("MRGSApplication#share, result already delivered, ignored: " + result);
                return;
            }
            delivered = true;
        }
        application.isShareDialogRunning = false;
        if (MRGSShareBroadcastReceiver.shareResultListener == this) {
            MRGSShareBroadcastReceiver.shareResultListener = null;
        }
        MRGSLog.d("MRGSApplication#share result: " + result);
        if (callback != null) {
            callback.accept(result, error);
        }
    }
}
