/*
 * Holds one instance of each of four pages, keyed by class, moves between them, and reports user
 * actions to a listener. The show methods and goBack switch the current page. processUrl hands a
 * URL to the current page, which calls back into the matching onProcess overload here. Each
 * overload first ignores strings matching a web URL pattern, then reads keywords or query
 * parameters to either change page or notify the listener. Page changes made by this class go
 * through changePage, which updates currentPage and then tells the listener.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PageRouter implements PageVisitor {

    private final OnRouteListener listener;
    private final CoppaOptions coppaOptions;
    /**
     * Filled once in the constructor; a lookup for a class that is not a key returns null, and
     * changePage ignores null.
     */
    private final Map<Class<?>, WebPage> pages = new HashMap<>();

    /**
     * Null until a show method runs, so processUrl, canGoBack and goBack do nothing before then.
     */
    private WebPage currentPage;

    public PageRouter(@NonNull CoppaOptions coppaOptions, @NonNull OnRouteListener listener) {
        this.coppaOptions = coppaOptions;
        this.listener = listener;
        prepareRoutes();
    }

    /**
     * A null page, such as a failed map lookup, leaves both the current page and the listener
     * untouched.
     */
    private void changePage(@Nullable WebPage nextPage) {
        if (nextPage != null) {
            this.currentPage = nextPage;
            this.listener.onPageChanged(nextPage);
        }
    }

    /**
     * The onProcess handlers return early when this is true, so only non-web action strings are
     * interpreted.
     */
    private boolean handleRealUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    private void prepareRoutes() {
        Localization localization = coppaOptions.getHtmlLocalization();
        // Each page gets a configured asset file plus a bundled fallback path, and all pages share
        // the same localization.
        pages.put(BirthdayPage.class, new BirthdayPage(
                coppaOptions.getBirthdayFile(),
                "coppa/mrgscoppa_birthday.html",
                localization));
        pages.put(EmailPage.class, new EmailPage(
                coppaOptions.getEmailFile(),
                "coppa/mrgscoppa_email.html",
                localization));
        pages.put(CheckResultPage.class, new CheckResultPage(
                coppaOptions.getCheckFile(),
                "coppa/mrgscoppa_check.html",
                localization));
        pages.put(RestrictPage.class, new RestrictPage(
                coppaOptions.getRestrictFile(),
                "coppa/mrgscoppa_restrict.html",
                localization));
    }

    public boolean canGoBack() {
        return currentPage != null && currentPage.hasPreviousPage();
    }

    public void goBack() {
        if (currentPage != null) {
            changePage(pages.get(currentPage.getPreviousPage()));
        }
    }

    @Override
    public void onProcess(@NonNull BirthdayPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }

        // A non-empty URL always reports a result: true if it contains overAged, false otherwise.
        // An empty URL reports nothing.
        boolean overAged = false;
        if (MRGSStringUtils.isNotEmpty(url)) {
            overAged = url.contains("overAged");

            listener.onBirthdayChanged(overAged);
        }
    }

    public void processUrl(@Nullable String url) {
        if (currentPage != null) {
            currentPage.process(this, url);
        }
    }

    public void showCheckResult(@NonNull String email) {
        // The cast holds because the constructor stores a CheckResultPage under this key. The
        // email is set before changePage, which notifies the listener at once.
        CheckResultPage page = (CheckResultPage) pages.get(CheckResultPage.class);
        page.setEmail(email);
        Log.d("MRGSCOPPA.Navigation", "show page: check result");
        changePage(page);
    }

    public void showBirthday() {
        WebPage page = pages.get(BirthdayPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: birthday");
        changePage(page);
    }

    public void showEmail() {
        WebPage page = pages.get(EmailPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: email");
        changePage(page);
    }

    public void showRestrict() {
        WebPage page = pages.get(RestrictPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: restrict result");
        changePage(page);
    }

    @Override
    public void onProcess(@NonNull EmailPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            // Unregistered parameters must be allowed, or the sanitizer would skip parentEmail
            // since no parameters are registered.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);

            // Without parentEmail, any non-empty input goes back; for example,
            // about:blank?action=back returns to the birthday page.
            if (sanitizer.hasParameter("parentEmail")) {
                String email = sanitizer.getValue("parentEmail");
                listener.onHandleEmail(email);
            } else {
                WebPage nextPage = pages.get(page.getPreviousPage());
                Log.d("MRGSCOPPA.Navigation", "show page: birthday");
                changePage(nextPage);
            }
        }
    }

    @Override
    public void onProcess(@NonNull CheckResultPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            // Words are checked as substrings in this order, so a URL containing both changeEmail
            // and sendEmailAgain only changes page; URLs with none of the three words are ignored.
            if (url.contains("changeEmail")) {
                changePage(pages.get(EmailPage.class));
            } else if (url.contains("sendEmailAgain")) {
                listener.sendEmailAgain();
            } else if (url.contains("checkConfirm")) {
                listener.onCheckResult();
            }
        }
    }

    @Override
    public void onProcess(@NonNull RestrictPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }
        // Any other string, even an empty one, returns to the birthday page.
        changePage(pages.get(BirthdayPage.class));
    }

    /**
     * Callbacks the router fires: onPageChanged follows each switch made by changePage, and the
     * others report actions parsed from URLs.
     */
    public interface OnRouteListener {

        void onHandleEmail(@Nullable String email);

        void onPageChanged(@NonNull WebPage page);

        void onBirthdayChanged(boolean overAged);

        void onCheckResult();

        void sendEmailAgain();

    }
}
