/*
 * Page where the parent email is entered: it fills five localized email placeholders, turns the
 * relative back link into an about:blank action URL, and names the birthday page as the one back
 * navigation returns to.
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
public class EmailPage extends WebPage {

    private static final String PLACEHOLDER_BACK = "?action=back";
    private static final String ACTION_BACK = "about:blank?action=back";

    public EmailPage(@NonNull String fileName, @NonNull String defaultFileName, @NonNull Localization localization) {
        super(fileName, defaultFileName, localization);
    }

    @Override
    @NonNull
    public List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.EMAIL_TITLE,
                PlaceHolder.EMAIL_BODY,
                PlaceHolder.EMAIL_INPUT_HINT,
                PlaceHolder.EMAIL_BTN_SUBMIT,
                PlaceHolder.EMAIL_BTN_BACK
        );
    }

    @NonNull
    @Override
    public String onLocalizeContent(@NonNull Context context, @NonNull String content) {
        // Runs after base localization, so a back link that arrives inside a translated string is
        // rewritten too.
        return super.onLocalizeContent(context, content)
                .replace(PLACEHOLDER_BACK, EmailPage.ACTION_BACK);
    }

    @Override
    public void process(@NonNull PageVisitor visitor, @NonNull String url) {
        // Reaches the visitor's EmailPage overload, where a parentEmail parameter is submitted and
        // other non-web input goes back.
        visitor.onProcess(this, url);
    }

    @Override
    @Nullable
    public Class<?> getPreviousPage() {
        return BirthdayPage.class;
    }
}
