/*
 * Adapts WebView callbacks for a WebClientHandler: load errors become IOExceptions passed on at
 * once, while intercepted URLs are passed on later through a main-thread Handler.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.io.IOException;

public final class WebClient extends WebViewClient {

    public final Handler mainHandler;
    public final WebClientHandler handler;

    public WebClient(@NonNull Contract.Presenter handler) {
        super();
        this.handler = handler;

        // Bound to the main looper, so delayed URL callbacks run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // For description "x" and code 5, the message is "x (5)".
        IOException e = new IOException(description + " (" + errorCode + ")");
        handler.onReceivedError(e);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Forward the URL to the handler on the main thread after a short delay
        mainHandler.postDelayed(() -> handler.onShouldOverrideUrlLoading(url), 128L);
        // Returning true stops the WebView from loading the URL itself; the handler receives it
        // about 128 ms later.
        return true;
    }

    public interface WebClientHandler {
        void onReceivedError(@NonNull IOException e);
        void onShouldOverrideUrlLoading(String url);
    }
}
