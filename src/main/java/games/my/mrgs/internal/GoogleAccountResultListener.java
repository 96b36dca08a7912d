package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;

/**
 * Waits for the account chooser that MRGSDevice.getGoogleAccountAsync opened (request code 10012)
 * and gives the chosen account's name, or null when none was chosen, to the listener once; then
 * it stops listening.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleAccountResultListener implements OnActivityResultListener {

    static final int REQUEST_CODE = 10012;

    @NonNull
    private final MRGServiceImpl service;
    @NonNull
    private final MRGSDevice.MRGSGoogleAccountListener listener;

    GoogleAccountResultListener(@NonNull MRGServiceImpl service, @NonNull MRGSDevice.MRGSGoogleAccountListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        service.unregisterResultListener(this);
        String accountName = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
        listener.onGoogleAccountReceived(accountName);
    }
}
