package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

/**
 * Restrict page: tells a child that the game is not available, with a link back to the birthday
 * page.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RestrictPage extends WebPage {

    public RestrictPage(@NonNull String fileName, @NonNull String defaultFileName, @NonNull Localization localization) {
        super(fileName, defaultFileName, localization);
    }

    @Override
    @NonNull
    public List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.RESTRICT_TITLE,
                PlaceHolder.RESTRICT_BODY,
                PlaceHolder.RESTRICT_BTN_BACK
        );
    }

    @Override
    public void process(@NonNull PageVisitor visitor, @NonNull String url) {
        visitor.onProcess(this, url);
    }

    /**
     * Back from the restrict page goes to the birthday page.
     */
    @Override
    @Nullable
    public Class<?> getPreviousPage() {
        return BirthdayPage.class;
    }
}
