package games.my.mrgs.coppa.internal.ui;

/**
 * Presenter for the COPPA dialog; it also receives the web client's page events.
 */
public interface Contract$Presenter extends WebClient$WebClientHandler {

    void onBackPressed();

    void loadContent();

    void onDetach();

}
