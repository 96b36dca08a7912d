/*
 * Shows a full-screen DialogFragment hosting a WebView and acts as the view side of a presenter
 * contract. show() places the options and the result receiver into the fragment arguments.
 * onCreate turns them, together with the storage taken from the MRGSCOPPA singleton, into a
 * CoppaPresenter, and dismisses itself if that fails. onViewCreated binds the views, configures
 * the WebView and asks the presenter to load content. From then on the presenter drives the UI
 * through showLoader, showPage, showError, closeDialog and similar calls. A global layout listener
 * watches for the soft keyboard and, through injected JavaScript, shifts the page so that a
 * focused input stays above it.
 */
package games.my.mrgs.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.utils.AlertUtils;
import games.my.mrgs.coppa.internal.utils.KeyboardUtils;
import games.my.mrgs.gdpr.R;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaDialog extends DialogFragment implements Contract.View {

    private static final String EXTRA_OPTIONS = "coppa_options";
    private static final String EXTRA_CALLBACK = "callback";

    private static final String TAG = "MRGSCoppaDialog";

    private WebView webView;

    private View loaderView;
    private TextView loaderTextView;

    private Contract.Presenter presenter;

    /**
     * Reached from the dialog's own back handling, so the presenter, not the default cancel,
     * decides what back does. It does nothing when the presenter was never created.
     */
    public final void onBackPressed() {
        if (!this.isDetached()) {
            if (this.presenter != null) {
                this.presenter.onBackPressed();
            }

        }
    }

    /**
     * Does not call super, so this fragment adds nothing to the saved state bundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Options and callback may be null here. A null callback means no result is reported, because
     * ResultHandler senders ignore a null receiver.
     */
    public static void show(@NonNull Activity activity, @Nullable CoppaOptions coppaOptions, @Nullable ResultReceiver callback) {

        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_OPTIONS, coppaOptions);
        bundle.putParcelable(EXTRA_CALLBACK, callback);

        CoppaDialog dialog = new CoppaDialog();
        dialog.setArguments(bundle);

        FragmentManager fragmentManager = activity.getFragmentManager();
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state.
        fragmentManager.beginTransaction().add(dialog, CoppaDialog.TAG).commitAllowingStateLoss();
    }

    public Context getContext() {
        // Returns the application context and needs the fragment attached, since getActivity()
        // must be non-null.
        return this.getActivity().getApplicationContext();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // If no presenter could be built, the dialog closes at once. Later calls check the
        // presenter for null because of this path.
        if (!this.createPresenter(this.getArguments())) {
            Log.d(TAG, "Couldn't extract arguments, so close the dialog");
            this.dismissAllowingStateLoss();
        }

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog subclass routes the system back key to the presenter.
        return new Dialog(this.getActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                CoppaDialog.this.onBackPressed();
            }
        };
    }

    public int getTheme() {
        return R.style.CoppaDialogTheme;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_coppa, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            // A translucent status bar and, on Android P and later, short-edge cutout mode let the
            // content extend under the status bar and display cutout.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attr = window.getAttributes();
                attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }

        this.webView = view.findViewById(R.id.web_view);
        this.loaderView = view.findViewById(R.id.loader_view);
        this.loaderTextView = view.findViewById(R.id.loader_text);
        this.applyRootLayout(view);
        this.applyWebViewSettings(this.webView);
        if (this.presenter != null) {
            // Content loading starts only after the views and WebView settings are ready, because
            // the presenter responds by calling showLoader or showPage on them.
            this.presenter.loadContent();
        }

    }

    private void applyRootLayout(@NonNull View root) {
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void applyWebViewSettings(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // The WebClient is given the presenter, so it must already exist. When onCreate failed, it
        // receives null.
        webView.setWebViewClient(new WebClient(this.presenter));
        webView.setWebChromeClient(new WebConsoleChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        // Reads getDialog().getWindow(), which is why this runs from onViewCreated, after
        // onCreateDialog has produced the dialog.
        this.setKeyboardHeightOffset(webView);
    }

    public void onDestroyView() {
        if (this.presenter != null) {
            // The presenter is detached before the view hierarchy is torn down, so it can stop
            // calling back into views that are going away.
            this.presenter.onDetach();
        }

        super.onDestroyView();
    }

    private boolean createPresenter(@Nullable Bundle arguments) {
        // Missing or empty arguments return false without notifying any callback, because none can
        // be read.
        if (arguments != null && !arguments.isEmpty()) {
            CoppaOptions options = null;
            ResultReceiver callback = null;

            try {
                options = arguments.getParcelable(EXTRA_OPTIONS);
                callback = arguments.getParcelable(EXTRA_CALLBACK);
            } catch (Throwable e) {
                Log.d(TAG, "Extract arguments, failed: " + e);
                return false;
            }

            // The cast assumes the singleton's concrete type is CoppaIml and would throw
            // ClassCastException otherwise.
            CoppaIml coppa = (CoppaIml) MRGSCOPPA.getInstance();
            CoppaStorage storage = coppa.getEmailStorage();
            if (storage == null) {
                Log.d(TAG, "Get storage, failed: cause storage is null");
                // Of the failure paths here, only a missing storage reports an error to the
                // callback, because only on this path is the callback already known.
                ResultHandler.sendError(callback, MRGSCOPPAException.unknownError());
                return false;
            }

            this.presenter = new CoppaPresenter(this, options, storage, callback);
            return true;
        } else {
            Log.d(TAG, "Arguments cannot be null or empty");
            return false;
        }
    }

    public void showLoader(@NonNull String text) {
        if (!this.isDetached()) {
            this.loaderTextView.setText(text);
            this.loaderView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoader() {
        if (!this.isDetached()) {
            this.loaderView.setVisibility(View.INVISIBLE);
        }
    }

    public void showPage(@NonNull String page) {
        if (!this.isDetached()) {
            // The page is an HTML string with no base URL, so content is loaded from that string
            // rather than from a network address.
            this.webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
        }

    }

    public void closeDialog() {
        if (!this.isDetached()) {
            // Loading stops before dismissal, so no page callbacks arrive while the dialog closes.
            this.webView.stopLoading();
            this.dismissAllowingStateLoss();
        }

    }

    public void showError(@NonNull String title, @NonNull String message) {
        if (this.isDetached()) {
            return;
        }

        Activity activity = this.getActivity();
        if (activity != null) {
            AlertUtils.showAlert(activity, title, message);
        }

    }

    public void hideKeyboard() {
        if (!this.isDetached()) {
            KeyboardUtils.hideKeyboard(this.getDialog());
        }

    }

    //KeyBoard

    boolean isKeyboardShow;

    private void setKeyboardHeightOffset(WebView webView) {
        final View decorView = getDialog().getWindow().getDecorView();
        ViewTreeObserver viewTreeObserver = webView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new KeyboardLayoutListener(this, decorView, webView));
    }

    /**
     * Values from evaluateJavascript arrive JSON-encoded. A script returning nothing gives "null",
     * and an empty string gives "\"\"", and both are rejected here.
     */
    final boolean isJsValueExist(String value) {
        return MRGSStringUtils.isNotEmpty(value) && !value.equals("null") && !value.equals("\"\"");
    }

    /**
     * keyboardHeight is in device pixels and is converted to dp to compare with visibleBottom from
     * the page. For example, 900 px at density 3.0 gives 300. With visibleBottom at 120, the page
     * is shifted by 180 plus the input's clientHeight. If visibleBottom is 300 or more, nothing
     * happens.
     */
    final void setInputKeyboardOffsetIfNeed(WebView webView, int keyboardHeight, int visibleBottom) {
        float density = getResources().getDisplayMetrics().density;
        int dpKeyboardHeight = (int) ((double) keyboardHeight / density);
        if (visibleBottom < dpKeyboardHeight) {
            // The script is injected only when the WebView reports 100% progress, so the inputs it
            // queries exist.
            if (webView.getProgress() == 100) {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                builder.append("(function(){ ");
                builder.append("function offsetInput(input){ ");
                builder.append("  var offsetHeight = parseInt(");
                // The pixel gap is computed in Java and embedded as a literal number in the script
                // text.
                builder.append(dpKeyboardHeight - visibleBottom);
                builder.append(" + input.clientHeight);");
                // A relative position with a bottom offset lifts the whole document by
                // offsetHeight pixels. KeyboardLayoutListener sets bottom back to 0 when the
                // keyboard hides.
                builder.append("   document.firstElementChild.style.position = 'relative';");
                builder.append("   document.firstElementChild.style.bottom = offsetHeight + 'px';");
                builder.append("};");
                builder.append("var elements = document.querySelectorAll('input');");
                builder.append("for(var i = 0; i < elements.length; i++){");
                builder.append("   if(elements[i].type.toLowerCase() == 'text' || elements[i].type.toLowerCase() == 'email'){");
                builder.append("       elements[i].addEventListener('focus', offsetInput(elements[i]));");
                builder.append("   }");
                builder.append("};");
                builder.append("})()");

                webView.evaluateJavascript(builder.toString(), null);
            }
        }

    }

}
