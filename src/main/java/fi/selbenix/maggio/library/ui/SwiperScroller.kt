/*
 * The one-argument form only switches tabs. The other form also takes the issue's UUID and a
 * callback, for callers that must act once the issue is visible.
 */
package fi.selbenix.maggio.library.ui

import java.util.UUID

/**
 * A tab swiper that can be moved to a tab from outside, e.g. to show an issue from a notification.
 */
interface SwiperScroller {
    fun showTabFor(tabId: String)

    /**
     * Shows the tab and scrolls it to the issue; callback runs once the issue is in view.
     */
    fun showTabFor(tabId: String, scrollingToId: UUID, callback: () -> Unit)
}
