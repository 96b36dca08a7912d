/*
 * One overload per page type, so each page's process call reaches the handler for its own class.
 */
package games.my.mrgs.coppa.internal.ui.pages;

public interface PageVisitor {

    void onProcess(BirthdayPage page, String url);

    void onProcess(EmailPage page, String url);

    void onProcess(CheckResultPage page, String url);

    void onProcess(RestrictPage page, String url);

}
