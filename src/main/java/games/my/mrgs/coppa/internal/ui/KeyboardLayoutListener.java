/*
 * Detects the soft keyboard showing and hiding on every global layout pass of the WebView. It
 * estimates keyboard height as decor height minus the visible frame's bottom plus top. For
 * example, a height of 2000 with a frame top of 60 and bottom of 1100 gives 840. Using
 * CoppaDialog.isKeyboardShow as edge state, the show transition runs JavaScript that measures the
 * space below the first text or email input and hands the result to KeyboardOffsetCallback. The
 * hide transition resets the page's bottom offset to 0. Both scripts run only once the page has
 * fully loaded.
 */
package games.my.mrgs.coppa.internal.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final CoppaDialog dialog;
    public final View decorView;
    public final WebView webView;

    public KeyboardLayoutListener(CoppaDialog dialog, View decorView, WebView webView) {
        this.dialog = dialog;
        this.decorView = decorView;
        this.webView = webView;
    }

    public final void onGlobalLayout() {
        Rect rect = new Rect();
        int height = this.decorView.getHeight();
        this.decorView.getWindowVisibleDisplayFrame(rect);
        int keyboardHeight = height - (rect.bottom + rect.top);
        if (keyboardHeight > 0) {
            // Only the change from hidden to shown triggers work, so repeated layout passes while
            // the keyboard is up do nothing.
            if (!this.dialog.isKeyboardShow) {
                this.dialog.isKeyboardShow = true;
                if (this.webView.getProgress() == 100) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("javascript:");
                    builder.append("(function(){");
                    builder.append("var elements = document.querySelectorAll('input');");
                    builder.append("for(var i = 0; i < elements.length; i++){");
                    builder.append("   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){");
                    // Returns on the first matching input, giving window.outerHeight minus that
                    // input's bottom edge. With no match, the function returns nothing.
                    builder.append("       return (window.outerHeight - elements[i].getBoundingClientRect().bottom);");
                    builder.append("   }");
                    builder.append("};");
                    builder.append("})()");

                    this.webView.evaluateJavascript(builder.toString(), new KeyboardOffsetCallback(this, keyboardHeight));
                }
            }
        } else if (this.dialog.isKeyboardShow) {
            this.dialog.isKeyboardShow = false;
            if (this.webView.getProgress() == 100) {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                builder.append("(function(){");
                builder.append("var elements = document.querySelectorAll('input');");
                builder.append("for(var i = 0; i < elements.length; i++){");
                builder.append("   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){");
                builder.append("      document.firstElementChild.style.bottom = 0 + 'px';");
                builder.append("   }");
                builder.append("};");
                builder.append("})()");

                // A javascript: URL passed to loadUrl runs the script without needing a result.
                this.webView.loadUrl(builder.toString(), null);
            }
        }

    }

}
