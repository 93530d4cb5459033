/*
 * Turns `ViewPager` page changes into analytics events. Scroll states other than idle are
 * collected in order, and scroll offsets record which way the user is swiping. On a page
 * selection, the matching tab configuration is reported to the screen trackers. The collected
 * states decide whether the section-front open counts as no gesture, a tap or a swipe.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

class LibraryViewPagerEventWriter(private val tabConfigurationProvider: TabConfigurationProvider) :
    ViewPager.OnPageChangeListener {

    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.tracker

    private var previousOffset: Float = 0.toFloat()
    private var swipeType = Gesture.NONE

    /**
     * Holds the non-idle scroll states seen since the last selection of a named tab. It is cleared
     * only on such a selection.
     */
    private val stateChangeList = mutableListOf<Int>()

    override fun onPageScrollStateChanged(state: Int) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            this.stateChangeList.add(state)
        }
    }

    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
        if (offset > 0) {
            // A rising offset gives `LEFT_SWIPE` and a falling one gives `RIGHT_SWIPE`. For
            // example, 0.2 then 0.5 gives `LEFT_SWIPE`. An offset of 0 keeps the last direction
            // but still resets `previousOffset`.
            swipeType = if (previousOffset < offset) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }
        previousOffset = offset
    }

    override fun onPageSelected(selectedPosition: Int) {

        val firstTabConfiguration = tabConfigurationProvider.currentTabConfigurations?.let {
            // A position past the end of the list, or a null list, leaves `onPageSelected` without
            // reporting and without clearing the collected states.
            if (selectedPosition >= it.size) return
            it[selectedPosition]
        } ?: return

        val tabId: String = firstTabConfiguration.identifier
        // Tabs without a name report nothing and keep the collected states.
        firstTabConfiguration.name?.let { name ->
            val analyticsData = firstTabConfiguration.analyticsData

            val eventOrigin = "FrontSectionPageSelected@" + tabId + "@" + selectedPosition
            screenTracker.currentScreenChanged(eventOrigin)
            previousAnalyticsDataTracker?.let {
                previousAnalyticsDataTracker.userDidNavigateToScreenWithAnalyticsData(analyticsData)
                previousAnalyticsDataTracker.currentSectionFrontAnalyticsData = analyticsData
            }

            // No states means `Gesture.NONE`. A single `SETTLING` counts as a tap, and `DRAGGING`
            // then `SETTLING` counts as a swipe. Any other sequence, such as three states, sends
            // no section-open event, but `onDidNavigateToAppTab` is still called.
            if (stateChangeList.isEmpty()) {
                onSectionFrontOpen(Gesture.NONE, tabId, name, analyticsData)
            } else if (stateChangeList.size == 1) {
                if (stateChangeList[0] == ViewPager.SCROLL_STATE_SETTLING) {
                    onSectionFrontOpen(Gesture.TAP, tabId, name, analyticsData)
                }
            } else if (stateChangeList.size == 2) {
                if (stateChangeList[0] == ViewPager.SCROLL_STATE_DRAGGING &&
                    stateChangeList[1] == ViewPager.SCROLL_STATE_SETTLING
                ) {
                    onSectionFrontOpen(swipeType, tabId, name, analyticsData)
                }
            }
            onDidNavigateToAppTab(tabId)
            stateChangeList.clear()
        }
    }
}
