package games.my.mrgs.coppa.internal.ui.pages;

import android.net.UrlQuerySanitizer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.coppa.internal.data.Localization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Birthday page: the user enters the date of birth and submits it, or says that they are under
 * the age at once. Its form sends "about:blank?birthday=yyyy-MM-dd"; the page turns that into its
 * answer before the visitor sees it (see toAgeAnswer).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BirthdayPage extends WebPage {

    /**
     * COPPA protects children under 13.
     */
    private static final int MIN_AGE = 13;
    private static final String URL_PREFIX = "about:blank";
    private static final String PARAM_BIRTHDAY = "birthday";
    private static final String ANSWER_OVER_AGED = "about:blank?action=overAged";
    private static final String ANSWER_UNDER_AGED = "about:blank?action=underAged";

    public BirthdayPage(@NonNull String fileName, @NonNull String defaultFileName, @NonNull Localization localization) {
        super(fileName, defaultFileName, localization);
    }

    @Override
    @NonNull
    public List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.BIRTHDAY_TITLE,
                PlaceHolder.BIRTHDAY_BODY,
                PlaceHolder.BIRTHDAY_BTN_POSITIVE,
                PlaceHolder.BIRTHDAY_BTN_NEGATIVE
        );
    }

    @Override
    public void process(@NonNull PageVisitor visitor, @NonNull String url) {
        visitor.onProcess(this, toAgeAnswer(url, Calendar.getInstance()));
    }

    /**
     * A page URL that carries a birthday becomes "about:blank?action=overAged" when the user is
     * MIN_AGE or older on the given day, else "about:blank?action=underAged"; a birthday that is
     * empty, unreadable or after today becomes "" (the visitor ignores it, the page stays). Other
     * URLs pass unchanged.
     */
    @VisibleForTesting
    @Nullable
    static String toAgeAnswer(@Nullable String url, @NonNull Calendar today) {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            return url;
        }
        final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);
        if (!sanitizer.hasParameter(PARAM_BIRTHDAY)) {
            return url;
        }

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        final Date date;
        try {
            date = format.parse(String.valueOf(sanitizer.getValue(PARAM_BIRTHDAY)).trim());
        } catch (ParseException e) {
            return "";
        }
        final Calendar birthday = Calendar.getInstance();
        birthday.setTime(date);
        if (birthday.after(today)) {
            return "";
        }
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age >= MIN_AGE ? ANSWER_OVER_AGED : ANSWER_UNDER_AGED;
    }
}
