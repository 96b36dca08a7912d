/*
 * Shows a modal message dialog in the COPPA alert theme that closes only through its single OK
 * button.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.AlertDialog;

import games.my.mrgs.gdpr.R;

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AlertUtils {

    public static void showAlert(@NonNull Activity activity, @NonNull String title, @NonNull String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CoppaAlertTheme);
        // Cancelable is false, so back presses and outside touches leave the dialog open. show()
        // builds and displays it in one call.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

}
