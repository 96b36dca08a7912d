/*
 * Base class for the dialog's HTML pages: it loads page markup from app assets and replaces text
 * tokens with localized strings. getContent reads the configured asset and falls back to a default
 * asset when that read gives nothing. It then calls onLocalizeContent, which subclasses extend
 * with their own replacements after the shared pass. Subclasses list the tokens they fill, may
 * name a previous page for back navigation, and route URLs to a PageVisitor through process.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.InputStream;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class WebPage {

    /**
     * Each constant maps to one Localization getter in findTranslation; a page fills only the
     * constants it returns from getSupportedHolders.
     */
    public enum PlaceHolder {

        BIRTHDAY_TITLE("$COPPA_BIRTHDAY_TITLE$"),
        BIRTHDAY_BODY("$COPPA_BIRTHDAY_BODY$"),
        BIRTHDAY_BTN_POSITIVE("$COPPA_BIRTHDAY_BTN_POSITIVE$"),
        BIRTHDAY_BTN_NEGATIVE("$COPPA_BIRTHDAY_BTN_NEGATIVE$"),

        CHECK_TITLE("$COPPA_CHECK_TITLE$"),
        CHECK_BODY("$COPPA_CHECK_BODY$"),
        CHECK_CHANGE_EMAIL("$COPPA_CHECK_CHANGE_EMAIL$"),
        CHECK_SEND_EMAIL_AGAIN("$COPPA_CHECK_SEND_EMAIL_AGAIN$"),
        CHECK_BTN("$COPPA_CHECK_BTN$"),

        EMAIL_TITLE("$COPPA_EMAIL_TITLE$"),
        EMAIL_BODY("$COPPA_EMAIL_BODY$"),
        EMAIL_INPUT_HINT("$COPPA_EMAIL_INPUT_HINT$"),
        EMAIL_BTN_SUBMIT("$COPPA_EMAIL_BTN_SUBMIT$"),
        EMAIL_BTN_BACK("$COPPA_EMAIL_BTN_BACK$"),

        RESTRICT_TITLE("$COPPA_RESTRICT_TITLE$"),
        RESTRICT_BODY("$COPPA_RESTRICT_BODY$"),
        RESTRICT_BTN_BACK("$COPPA_RESTRICT_BTN_BACK$");

        /**
         * Literal token searched for in the markup.
         */
        final String placeholder;

        PlaceHolder(@NonNull String placeholder) {
            this.placeholder = placeholder;
        }
    }

    private static final String TAG = "MRGSCoppaDialog";

    /**
     * Asset path tried first; defaultPageFile is read only when this read is empty.
     */
    private final String pageFile;
    private final String defaultPageFile;
    private final Localization localization;

    public WebPage(@NonNull String pageFile, @NonNull String defaultPageFile, @NonNull Localization localization) {
        this.pageFile = pageFile;
        this.defaultPageFile = defaultPageFile;
        this.localization = localization;
    }

    @NonNull
    private String findTranslation(@NonNull WebPage.PlaceHolder holder) {
        String translation;
        switch (holder) {
            case BIRTHDAY_TITLE:
                translation = localization.getBirthdayTitle();
                break;
            case BIRTHDAY_BODY:
                translation = localization.getBirthdayBody();
                break;
            case BIRTHDAY_BTN_POSITIVE:
                translation = localization.getBirthdayBtnPositive();
                break;
            case BIRTHDAY_BTN_NEGATIVE:
                translation = localization.getBirthdayBtnNegative();
                break;
            case CHECK_TITLE:
                translation = localization.getCheckTitle();
                break;
            case CHECK_BODY:
                translation = localization.getCheckBody();
                break;
            case CHECK_CHANGE_EMAIL:
                translation = localization.getCheckChangeEmail();
                break;
            case CHECK_SEND_EMAIL_AGAIN:
                translation = localization.getCheckSendEmailAgain();
                break;
            case CHECK_BTN:
                translation = localization.getCheckBtn();
                break;
            case EMAIL_TITLE:
                translation = localization.getEmailTitle();
                break;
            case EMAIL_BODY:
                translation = localization.getEmailBody();
                break;
            case EMAIL_INPUT_HINT:
                translation = localization.getEmailInputHint();
                break;
            case EMAIL_BTN_SUBMIT:
                translation = localization.getEmailBtnSubmit();
                break;
            case EMAIL_BTN_BACK:
                translation = localization.getEmailBtnBack();
                break;
            case RESTRICT_TITLE:
                translation = localization.getRestrictTitle();
                break;
            case RESTRICT_BODY:
                translation = localization.getRestrictBody();
                break;
            case RESTRICT_BTN_BACK:
                translation = localization.getRestrictBtnBack();
                break;
            default:
                // Reached only if a constant is added without a matching case here, since each
                // current constant has one.
                throw new IllegalStateException("Unknown placeholder: " + holder.placeholder);
        }

        return translation;
    }

    @Nullable
    private String readContent(@NonNull Context context, @NonNull String pageFile) {
        String content = null;
        try {
            // Any failure, such as a missing asset, is logged and yields null instead of throwing.
            InputStream inputStream = context.getAssets().open(pageFile);
            content = MRGSStreamUtils.streamToString(inputStream);
        } catch (Exception e) {
            Log.e(TAG, "Could not open COPPA file: " + this.pageFile, e);
        }
        return content;
    }

    @NonNull
    public final String getContent(@NonNull Context context) throws AssertionError {
        String content = readContent(context, pageFile);
        // The fallback runs when the configured read gives nothing, so a bad path in the options
        // still shows the bundled page.
        if (MRGSStringUtils.isEmpty(content)) {
            content = readContent(context, defaultPageFile);
        }
        return onLocalizeContent(context, content);
    }

    public boolean hasPreviousPage() {
        return getPreviousPage() != null;
    }

    @NonNull
    public String onLocalizeContent(@NonNull Context context, @NonNull String content) {
        // Only this page's supported tokens are replaced, so tokens from other pages stay in the
        // markup. Line separators in a translation become <br> so multi-line text keeps its breaks
        // in HTML.
        for (WebPage.PlaceHolder holder : getSupportedHolders()) {
            if (content.contains(holder.placeholder)) {
                String translation = findTranslation(holder)
                        .replaceAll(System.lineSeparator(), "<br>");
                content = content.replace(holder.placeholder, translation);
            }
        }
        return content;
    }

    /**
     * Null by default, meaning no back navigation; hasPreviousPage and PageRouter.canGoBack depend
     * on this.
     */
    @Nullable
    public Class<?> getPreviousPage() {
        return null;
    }

    @NonNull
    public abstract List<PlaceHolder> getSupportedHolders();

    /**
     * Implementations call the visitor overload for their own type, which gives the router typed
     * dispatch.
     */
    public abstract void process(@NonNull PageVisitor visitor, @NonNull String url);

}
