/*
 * Receives the JavaScript measurement as a string and, when it holds a value, parses it and
 * forwards it with the keyboard height.
 */
package games.my.mrgs.coppa.internal.ui;

import android.webkit.ValueCallback;

import games.my.mrgs.MRGSLog;

public final class KeyboardOffsetCallback implements ValueCallback<String> {

    public final KeyboardLayoutListener layoutListener;
    public final int keyboardHeight;

    public KeyboardOffsetCallback(KeyboardLayoutListener listener, int height) {
        this.layoutListener = listener;
        this.keyboardHeight = height;
    }

    public final void onReceiveValue(String value) {
        MRGSLog.d("Coppa web view visible value: " + value);
        if (this.layoutListener.dialog.isJsValueExist(value)) {
            // Parsed as a double and then truncated, so "123.7" becomes 123.
            int dpBottom = (int) Double.parseDouble(value);
            this.layoutListener.dialog.setInputKeyboardOffsetIfNeed(
                    this.layoutListener.webView, this.keyboardHeight, dpBottom);
        }

    }

}
