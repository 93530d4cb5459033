/*
 * Describes what a news paywall screen should show for one article: which of five display modes
 * applies, the optional meter texts and HTML files, and the remaining free-story count.
 */
package fi.selbenix.maggio.library.news.paywall

import java.io.File

data class ViewModel(
        val state: State,
        val meterStripText: String? = null,
        val meterStripGetAccessText: String? = null,
        val meterOverlayFile: File? = null,
        val paywallFile: File? = null,
        val paywallOverlayFile: File? = null,
        val freeStoriesLeft: Int) {

    enum class State {
        PAYWALL,
        PAYWALL_OVERLAY,
        METER_OVERLAY,
        METER_STRIP,
        NONE
    }
}
