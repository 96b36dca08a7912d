/*
 * Shows one web page in a full-screen WebView, with a centered spinner until the page finishes
 * loading. start passes the title and URL through intent extras, and onCreate reads them, builds
 * the view tree in code and closes at once if the URL is missing. Back presses and the toolbar up
 * button walk back through the WebView history before leaving the activity.
 */
package games.my.mrgs.gdpr.internal.ui.web;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import games.my.mrgs.utils.MRGSStringUtils;

public class MRGSWebViewActivity extends AppCompatActivity {

    private static final String TAG = MRGSWebViewActivity.class.getSimpleName();

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    private WebView webView;
    private ProgressBar loaderView;

    /**
     * A null title leaves the activity's default title in place, because onCreate sets the title
     * only when the extra is non-null.
     */
    public static void start(@NonNull Context context, @Nullable String title, @NonNull String url) {
        Intent intent = new Intent(context, MRGSWebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        String strUrl = intent.getStringExtra(EXTRA_URL);
        // A missing or empty URL ends the activity before any view is built or any page is loaded.
        if (MRGSStringUtils.isEmpty(strUrl)) {
            Log.d(TAG, "url cannot be null or empty");
            finish();
            return;
        }

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );
        // The web view is added before the progress bar so the bar is drawn on top of it inside
        // the FrameLayout.
        addWebView(rootLayout);
        addProgressBar(rootLayout);
        setContentView(rootLayout);

        displayToolbarBackButton();

        // The loader is shown before loading starts and is hidden by onPageFinished.
        showLoader();
        webView.loadUrl(strUrl);
    }

    private void addProgressBar(ViewGroup rootContainer) {
        loaderView = new ProgressBar(rootContainer.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        loaderView.setLayoutParams(layoutParams);
        rootContainer.addView(loaderView);
    }

    private void addWebView(ViewGroup rootContainer) {
        webView = new WebView(rootContainer.getContext());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // Only onPageFinished is overridden, so the first finished load hides the loader;
        // showLoader is never called again for later navigations inside the page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoader();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A minimum font size of 1 keeps the WebView from raising small text sizes set by the
        // page.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        // Safe browsing can be turned off only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(layoutParams);
        rootContainer.addView(webView);
    }

    private void displayToolbarBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back first moves through the page history and closes the activity only when no earlier
        // page remains.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow reuses the back logic, and returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    public final void hideLoader() {
        // Checking visibility first makes repeated calls harmless; INVISIBLE hides the bar while
        // it keeps its place in the overlay layout.
        if (loaderView.getVisibility() == View.VISIBLE) {
            loaderView.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoader() {
        loaderView.setVisibility(View.VISIBLE);
    }

}
