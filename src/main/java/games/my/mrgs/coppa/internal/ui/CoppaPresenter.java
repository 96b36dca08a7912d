package games.my.mrgs.coppa.internal.ui;

import android.os.ResultReceiver;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.Email;
import games.my.mrgs.coppa.internal.OnResponseCallback;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.pages.PageRouter;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drives the COPPA dialog through its pages:
 * - it opens on the check page of the last pending email, or else on the birthday page;
 * - an adult is remembered and the flow ends with USER_OVERAGED;
 * - a child gets the restrict page when restriction is on, else the email page;
 * - a parent's email is sent to the server and kept with its token as pending, then the check
 *   page follows; "send again" sends the shown email once more;
 * - the check asks the server about the pending emails: once a parent confirmed one, that is
 *   remembered, the pending emails are dropped and the flow ends with EMAIL_CONFIRMED; otherwise
 *   the user is told to wait;
 * - back goes to the previous page, and from the first page ends the flow with USER_CLOSED.
 * The outcome is sent once, through the ResultReceiver, and the dialog closes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaPresenter implements Contract.Presenter, PageRouter.OnRouteListener {

    private static final String TAG = "MRGSCOPPA.Presenter";

    /**
     * Null once the dialog's view is gone.
     */
    @Nullable
    private Contract.View view;
    @NonNull
    private final CoppaOptions options;
    @NonNull
    private final CoppaStorage storage;
    @Nullable
    private final ResultReceiver callback;
    @NonNull
    private final PageRouter router;

    /**
     * The email the check page shows.
     */
    @Nullable
    private String currentEmail;
    /**
     * True while a server request runs; page actions are ignored meanwhile.
     */
    private boolean isLoading = false;
    private boolean isFinished = false;

    public CoppaPresenter(@NonNull Contract.View view, @NonNull CoppaOptions options, @NonNull CoppaStorage storage, @Nullable ResultReceiver callback) {
        this.view = view;
        this.options = options;
        this.storage = storage;
        this.callback = callback;
        this.router = new PageRouter(options, this);
    }

    @NonNull
    private UiLocalization ui() {
        return options.getUiLocalization();
    }

    // Contract.Presenter

    @Override
    public void loadContent() {
        final List<Email> emails = storage.readEmails();
        if (emails.isEmpty()) {
            router.showBirthday();
        } else {
            currentEmail = emails.get(emails.size() - 1).getEmail();
            router.showCheckResult(currentEmail);
        }
    }

    @Override
    public void onBackPressed() {
        if (isFinished || isLoading) {
            return;
        }
        if (router.canGoBack()) {
            router.goBack();
        } else {
            finishWithError(MRGSCOPPAException.userClosed());
        }
    }

    @Override
    public void onDetach() {
        view = null;
    }

    // WebClient.WebClientHandler

    @Override
    public void onReceivedError(@NonNull IOException e) {
        Log.e(TAG, "Page failed to load", e);
        finishWithError(MRGSCOPPAException.networkError("Couldn't load the page: " + e.getMessage()));
    }

    @Override
    public void onShouldOverrideUrlLoading(String url) {
        if (isFinished || isLoading || view == null) {
            return;
        }
        Log.d(TAG, "url: " + url);
        router.processUrl(url);
    }

    // PageRouter.OnRouteListener

    @Override
    public void onPageChanged(@NonNull WebPage page) {
        final Contract.View view = this.view;
        if (view == null) {
            return;
        }
        final String content;
        try {
            content = page.getContent(view.getContext());
        } catch (Throwable e) {
            // An unreadable page asset (configured and bundled) leaves nothing to show.
            Log.e(TAG, "Couldn't read the page " + page.getClass().getSimpleName(), e);
            finishWithError(MRGSCOPPAException.fileNotFound(page.getClass().getSimpleName()));
            return;
        }
        view.hideKeyboard();
        view.showPage(content);
    }

    @Override
    public void onBirthdayChanged(boolean overAged) {
        if (overAged) {
            storage.trackAcceptedAdultUser();
            finish(MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        } else if (options.isRestrictEnabled()) {
            router.showRestrict();
        } else {
            router.showEmail();
        }
    }

    @Override
    public void onHandleEmail(@Nullable String email) {
        final String address = email != null ? email.trim() : "";
        if (MRGSStringUtils.isEmpty(address) || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            showError(ui().getErrorTitle(), ui().getInvalidEmail());
            return;
        }
        sendEmail(address);
    }

    @Override
    public void sendEmailAgain() {
        if (MRGSStringUtils.isEmpty(currentEmail)) {
            router.showEmail();
            return;
        }
        sendEmail(currentEmail);
    }

    @Override
    public void onCheckResult() {
        final List<String> tokens = new ArrayList<>();
        for (Email email : storage.readEmails()) {
            tokens.add(email.getToken());
        }
        if (tokens.isEmpty()) {
            // Nothing is pending (e.g. the storage was reset): ask for an email again.
            router.showEmail();
            return;
        }
        startLoading(ui().getCheckingEmail());
        coppa().checkEmails(tokens, new OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(@NonNull MRGSCheckEmailResult result) {
                stopLoading();
                Log.d(TAG, "check: " + result);
                if (result.hasConfirmedEmail()) {
                    storage.trackAcceptedEmail();
                    storage.clearEmails();
                    finish(MRGSCOPPAShowResult.Reason.EMAIL_CONFIRMED);
                } else {
                    showError(ui().getNotConfirmedTitle(), ui().getNotConfirmed());
                }
            }

            @Override
            public void onFailure(@NonNull MRGSError error) {
                stopLoading();
                showError(ui().getErrorTitle(), String.valueOf(error.getErrorText()));
            }
        });
    }

    // Internal

    private void sendEmail(@NonNull String email) {
        startLoading(ui().getSendingEmail());
        final String country = Locale.getDefault().getCountry();
        coppa().sendEmail(email, country, new OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(@NonNull MRGSSendEmailResult result) {
                stopLoading();
                final List<Email> emails = storage.readEmails();
                emails.add(Email.create(email, result.getToken()));
                storage.writeEmails(emails);
                currentEmail = email;
                if (!isFinished && view != null) {
                    router.showCheckResult(email);
                }
            }

            @Override
            public void onFailure(@NonNull MRGSError error) {
                stopLoading();
                showError(ui().getErrorTitle(), String.valueOf(error.getErrorText()));
            }
        });
    }

    @NonNull
    private static CoppaIml coppa() {
        return (CoppaIml) MRGSCOPPA.getInstance();
    }

    private void startLoading(@NonNull String text) {
        isLoading = true;
        final Contract.View view = this.view;
        if (view != null) {
            view.hideKeyboard();
            view.showLoader(text);
        }
    }

    private void stopLoading() {
        isLoading = false;
        final Contract.View view = this.view;
        if (view != null) {
            view.hideLoader();
        }
    }

    private void showError(@NonNull String title, @NonNull String message) {
        final Contract.View view = this.view;
        if (view != null && !isFinished) {
            view.showError(title, message);
        }
    }

    private void finish(@NonNull MRGSCOPPAShowResult.Reason reason) {
        if (isFinished) {
            return;
        }
        isFinished = true;
        Log.d(TAG, "finished: " + reason);
        ResultHandler.sendResult(callback, reason);
        close();
    }

    private void finishWithError(@NonNull MRGSError error) {
        if (isFinished) {
            return;
        }
        isFinished = true;
        Log.d(TAG, "failed: " + error);
        ResultHandler.sendError(callback, error);
        close();
    }

    private void close() {
        final Contract.View view = this.view;
        if (view != null) {
            view.hideKeyboard();
            view.closeDialog();
        }
    }
}
