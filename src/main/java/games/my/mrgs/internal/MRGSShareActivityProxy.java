/*
 * Opens the system share chooser for any caller and reports the result through an optional
 * ResultReceiver. start packs the share options and the receiver into one bundle extra and
 * launches this activity. onCreate unpacks them, builds the share intent and starts the chooser
 * for a result. onActivityResult passes the result code to the receiver and closes the activity.
 * The receiver field is the only state shared by onCreate and onActivityResult, so onCreate must
 * read it before any result can be passed on. On API 22 and above the chooser also carries an
 * IntentSender, which lets MRGSShareBroadcastReceiver learn which app was picked.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.internal.utils.ShareUtils;

public class MRGSShareActivityProxy extends Activity {
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";
    private static final String EXTRA_OPTIONS = "options";
    private static final int REQUEST_CODE = 4342;

    @Nullable
    private ResultReceiver resultReceiver;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context, start
     * this activity.
     */
    public static void start(@NonNull Context context, @NonNull MRGSShareOptions shareOptions, @Nullable ResultReceiver resultReceiver) {
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_OPTIONS, shareOptions);
        data.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);

        Intent intent = new Intent(context, MRGSShareActivityProxy.class);
        intent.putExtra(EXTRA_DATA, data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the chooser's request code is handled here; any other result reaches super and
        // nothing else.
        switch (requestCode) {
            case REQUEST_CODE:
                MRGSLog.d("MRGSShareActivityProxy, share result: " + resultCode);

                if (resultReceiver != null) {
                    resultReceiver.send(resultCode, null);
                }
                if (!isFinishing()) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra(EXTRA_DATA);
        // Both early exits happen before resultReceiver is read, so a caller's receiver hears
        // nothing when the bundle or the options are missing.
        if (data == null) {
            MRGSLog.error("MRGSShareActivityProxy data cannot be null.");
            finish();
            return;
        }

        MRGSShareOptions shareOptions = data.getParcelable(EXTRA_OPTIONS);
        if (shareOptions == null) {
            MRGSLog.error("MRGSShareActivityProxy share options cannot be null.");
            finish();
            return;
        }
        resultReceiver = data.getParcelable(EXTRA_RESULT_RECEIVER);

        try {
            Intent shareIntent = ShareUtils.createShareIntent(this, shareOptions);

            Intent chooserIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                chooserIntent = Intent.createChooser(shareIntent, shareOptions.getTitle());
            } else {
                IntentSender sender = MRGSShareBroadcastReceiver.newIntentSender(this);
                chooserIntent = Intent.createChooser(shareIntent, shareOptions.getTitle(), sender);
            }

            startActivityForResult(chooserIntent, REQUEST_CODE);
        } catch (Exception e) {
            MRGSLog.error("MRGSShareActivityProxy, share failed, cause: " + e);
            // Goes through the normal result path, so the receiver still gets RESULT_CANCELED and
            // the activity still finishes.
            onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }
}
