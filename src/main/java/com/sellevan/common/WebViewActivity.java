/*
 * Shows a URL in a full-screen WebView for the activity that starts it and returns a result string
 * when the user leaves or the page navigates to a watched address. start passes a JSON string
 * whose "url" is required and whose optional "redirect_urls_to_exit" lists substrings. onCreate
 * builds a FrameLayout with the WebView under a centered spinner, and WebClient checks each
 * navigation against the list and hides the spinner after loading. The exits shown all go through
 * exit, which returns RESULT_OK with the matched URL or "close" in the "data" extra.
 */
package com.sellevan.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = "WebViewActivity";
    private ProgressBar loaderView;
    private WebView webView;
    /**
     * Substrings that end the activity when contained in a navigated URL; an empty list means
     * navigation never exits.
     */
    ArrayList<String> redirectUrlsToExit = new ArrayList<>();

    private void addProgressBar(ViewGroup parent) {
        loaderView = new ProgressBar(parent.getContext());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        loaderView.setLayoutParams(params);
        parent.addView(loaderView);
    }

    private void addWebView(ViewGroup parent) {
        webView = new WebView(parent.getContext());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // WebClient hooks navigation for the exit check and page completion for hiding the loader.
        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(params);
        parent.addView(webView);
    }

    /**
     * Exits on the first substring match: with the list ["/done"], a navigation to a URL ending in
     * /done?ok=1 returns that whole URL as the result.
     */
    public void checkUrl(String url) {
        if (redirectUrlsToExit.size() <= 0)
            return;

        for (String redirectUrlToExit : redirectUrlsToExit) {
            if (url.contains(redirectUrlToExit)) {
                exit(url);
                break;
            }
        }
    }

    public void exit(String resultString) {
        // The list is cleared first so redirects that arrive while the activity is finishing do
        // not call exit again.
        redirectUrlsToExit.clear();
        Intent intent = new Intent();
        intent.putExtra("data", resultString);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void hideLoader() {
        if (loaderView.getVisibility() == View.VISIBLE) {
            loaderView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        try {
            Intent intent = getIntent();
            // Malformed JSON ends the activity through the catch without setting a result.
            JSONObject options = new JSONObject(intent.getStringExtra("data"));

            String url = options.optString("url");
            if (url.isEmpty()) {
                Log.d(TAG, "url cannot be null or empty");
                finish();
                return;
            }

            // Entries are read as strings in array order.
            if (options.has("redirect_urls_to_exit")) {
                JSONArray redirect_urls_to_exit = options.optJSONArray("redirect_urls_to_exit");
                int redirectUrlsCount = redirect_urls_to_exit.length();
                for (int i = 0; i < redirectUrlsCount; i++) {
                    redirectUrlsToExit.add(redirect_urls_to_exit.getString(i));
                }
            }

            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The WebView is added before the progress bar so the spinner is drawn on top of it.
            addWebView(frameLayout);
            addProgressBar(frameLayout);
            setContentView(frameLayout);

            showLoader();
            webView.loadUrl(url);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final String packageName = getApplicationContext().getPackageName();
        // The menu resource is looked up by name at runtime.
        final int resource = getApplicationContext().getResources().getIdentifier("menu_web_view",
                "menu", packageName);
        getMenuInflater().inflate(resource, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key exits with "close" rather than going back in the page's history.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    exit("close");
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final String packageName = getApplicationContext().getPackageName();
        // The close item id is resolved by name at runtime; both the toolbar home arrow and that
        // item return "close".
        final int closeItemId = getApplicationContext().getResources().getIdentifier("action_close",
                "id", packageName);

        final int itemId = item.getItemId();
        if (android.R.id.home == itemId || closeItemId == itemId) {
            exit("close");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Started for a result, so the caller gets the exit string in the "data" extra with this
     * requestCode.
     */
    public static void start(
            @NonNull Activity activity
            , @NonNull String data
            , int requestCode
    ) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("data", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    private void showLoader() {
        loaderView.setVisibility(View.VISIBLE);
    }

    public class WebClient extends WebViewClient {
        /**
         * Created on the thread that builds the client, the main thread during onCreate, so the
         * delayed hide runs on the UI thread.
         */
        final Handler handler = new Handler(Looper.myLooper());

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.i("WebClient", url);

            checkUrl(url);
            // Returning false lets the WebView load every URL itself, a matched one included while
            // the activity finishes.
            return false;
        }

        @Override // android.webkit.WebViewClient
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The spinner is hidden 250 ms after each page finishes; it is shown only once, in
            // onCreate, so later navigations show no spinner.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoader();
                }
            }, 250);
        }
    }
}
