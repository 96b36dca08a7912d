/*
 * Builds the page shown after a parent email is submitted. The base class fills its five localized
 * placeholders first. This class then writes in the stored email and turns the two relative action
 * links into about:blank URLs. The router sets the email, switches to this page, and later passes
 * clicked URLs back here through process, which calls the visitor's CheckResultPage overload.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CheckResultPage extends WebPage {

    /**
     * Relative links as they appear in the markup; each is replaced by the about:blank form below,
     * and the router later looks in such URLs for the words changeEmail and sendEmailAgain.
     */
    private static final String PLACEHOLDER_CHANGE_EMAIL = "?action=changeEmail";
    private static final String PLACEHOLDER_SEND_EMAIL_AGAIN = "?action=sendEmailAgain";
    private static final String ACTION_CHANGE_EMAIL = "about:blank?action=changeEmail";
    private static final String ACTION_SEND_EMAIL_AGAIN = "about:blank?action=sendEmailAgain";

    private static final String PLACEHOLDER_EMAIL = "$COPPA_EMAIL_PLACEHOLDER$";

    /**
     * Text put wherever the email placeholder appears; null until setEmail runs.
     */
    private String email = null;


    public CheckResultPage(@NonNull String fileName, @NonNull String defaultFileName, @NonNull Localization localization) {
        super(fileName, defaultFileName, localization);
    }

    @Override
    @NonNull
    public List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.CHECK_TITLE,
                PlaceHolder.CHECK_BODY,
                PlaceHolder.CHECK_CHANGE_EMAIL,
                PlaceHolder.CHECK_SEND_EMAIL_AGAIN,
                PlaceHolder.CHECK_BTN
        );
    }

    @Override
    @NonNull
    public final String onLocalizeContent(@NonNull Context context, @NonNull String content) {
        // Base localization runs first, so a placeholder inside a translated string is also
        // filled; for example, a check body text containing the email placeholder ends up showing
        // the address.
        return super.onLocalizeContent(context, content)
                .replace(PLACEHOLDER_EMAIL, email)
                .replace(PLACEHOLDER_CHANGE_EMAIL, CheckResultPage.ACTION_CHANGE_EMAIL)
                .replace(PLACEHOLDER_SEND_EMAIL_AGAIN, CheckResultPage.ACTION_SEND_EMAIL_AGAIN);
    }

    @Override
    public void process(@NonNull PageVisitor visitor, @NonNull String url) {
        // Passing this with its static type selects the CheckResultPage overload, so the router
        // knows which page the URL came from without a type check.
        visitor.onProcess(this, url);
    }

    @Override
    @Nullable
    public Class<?> getPreviousPage() {
        return EmailPage.class;
    }

    /**
     * Must run before getContent. PageRouter.showCheckResult sets it before switching pages.
     */
    public void setEmail(@NonNull String email) {
        this.email = email;
    }
}
