package games.my.mrgs.coppa.internal.ui;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The COPPA dialog (View) and the presenter that drives its pages (Presenter).
 */
public interface Contract {

    interface View {

        void showLoader(@NonNull String text);

        void hideLoader();

        /**
         * Shows the HTML of a page.
         */
        void showPage(@NonNull String page);

        void closeDialog();

        void showError(@NonNull String title, @NonNull String message);

        void hideKeyboard();

        /**
         * The application context.
         */
        Context getContext();
    }

    /**
     * Presenter for the COPPA dialog; it also receives the web client's page events.
     */
    interface Presenter extends WebClient.WebClientHandler {

        void onBackPressed();

        void loadContent();

        void onDetach();

    }
}
