package fi.selbenix.maggio.library.news.analytics;

import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.news.NewsArticle;

/**
 * A listener which gets notified when events related to page views and navigation happen.
 *
 */

public interface PageViewEventListener {
    /**
     * Where did the navigation happen from.
     */
    enum PageViewEventNavigationSource {
        /**
         * Navigation happened from an article page
         */
        ARTICLE,
        /**
         * Navigation happens from front page
         */
        SECTION_FRONT,
        /**
         * Navigation happens from menu
         */
        SECTION_MENU,
        /**
         * Navigation happens from a push notification
         */
        PUSH_NOTIFICATION
    }

    /**
     * @param article The article navigated to
     * @param source Identifies where the navigation is coming from
     * @param gestureRecognized Identifies the user gesture, if any, that caused this event
     * @param sectionName Name of the section
     * @param pageIndex Page index within the article
     * @param sectionIndexForPublisher Section index
     * @param articleIndex Article index
     * @param isPreview Whether this is a preview
     *
     */
    void onNavigatedToPage(NewsArticle article, PageViewEventNavigationSource source, Gesture gestureRecognized, String sectionName,
                           int pageIndex,
                           int sectionIndexForPublisher, int articleIndex, boolean isPreview);

    /**
     * Close the listener for updates.
     */
    void onClose();

    /**
     * Called when navigating to a page that is shown with an overlay.
     */
    void onNavigatedToPageWithOverlay(NewsArticle article);
}
