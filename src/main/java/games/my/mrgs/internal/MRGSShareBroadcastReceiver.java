/*
 * Tells a one-shot listener which app the user picked in the share chooser. newIntentSender builds
 * the IntentSender that the share proxy attaches to its chooser. When the user picks a target, the
 * system broadcasts to this receiver. The receiver passes a SHARED result naming the chosen
 * component to shareResultListener and then clears the listener. Code in this package must set the
 * static listener before the chooser fires, and one broadcast uses it up.
 */
package games.my.mrgs.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

public class MRGSShareBroadcastReceiver extends BroadcastReceiver {
    private static final int REQUEST_CODE = 5743;
    /**
     * Null between shares; a broadcast that arrives while it is null is logged and dropped.
     */
    @Nullable
    /*package*/ static BiConsumer<MRGSShareResult, MRGSError> shareResultListener;

    public static IntentSender newIntentSender(@NonNull Context context) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Mutable, as the chooser fills in the chosen component, which an immutable one drops;
            // from API 31 it must be said. The fixed request code with FLAG_UPDATE_CURRENT reuses
            // one PendingIntent for every share.
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return PendingIntent
                .getBroadcast(context, REQUEST_CODE, new Intent(context, MRGSShareBroadcastReceiver.class), flags)
                .getIntentSender();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (shareResultListener == null) {
            MRGSLog.d("MRGSShareBroadcastReceiver, shareResultListener is null.");
            return;
        }

        String target = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ComponentName componentName = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            if (componentName != null) {
                // flattenToString gives "package/class"; target stays null below API 22 or when
                // the extra is absent.
                target = componentName.flattenToString();
            }
        }
        MRGSLog.d("MRGSShareBroadcastReceiver, target app result: " + target);
        shareResultListener.accept(new ShareResultImpl(MRGSShareResult.Status.SHARED, target), null);
        shareResultListener = null;
    }
}
