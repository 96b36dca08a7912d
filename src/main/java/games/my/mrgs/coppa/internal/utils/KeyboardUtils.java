/*
 * Static helper that closes the on-screen keyboard for a dialog. It picks the view focused in the
 * dialog's window and asks the input method service to hide input from that view's window.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Hides the soft keyboard of the dialog's window; nothing happens without a dialog or window.
     */
    public static void hideKeyboard(@Nullable Dialog dialog) {
        if (dialog == null) {
            return;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        final View focused = window.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window's token, so the keyboard
        // can be hidden anyway.
        final View view = focused != null ? focused : window.getDecorView();
        final InputMethodManager manager = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the input method service isn't available, the call ends without hiding anything.
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
