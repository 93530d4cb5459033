/*
 * Runs once a link's loading attempt has finished: it falls back to the system URL launcher, hides
 * the activity's loading overlay and flags the shared reference.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.widget.FrameLayout
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.standalone.R
import kotlin.jvm.internal.Ref

/**
 * linkProcessed is a reference shared with whoever created this callback, so setting its element
 * is visible to that code after the call returns.
 */
internal class OpenUnhandledLinkCallback(private val linkProcessed: Ref.BooleanRef, private val activity: NewsArticleActivity, private val url: String) :
    Function1<Boolean, Unit> {
    /**
     * An unhandled link is opened as a URL; in both cases the loading indicator is hidden and the
     * link is marked processed.
     */
    override fun invoke(handled: Boolean) {
        if (!handled) {
            CommonIntentLauncher.openUrl(this.url, this.activity)
        }

        // findViewById gives null when the layout has no such indicator; the let then skips the
        // hiding, and the flag below is still set.
        activity.findViewById<FrameLayout?>(R.id.loadContentFromLinkIndicator)?.let {
            it.visibility = View.GONE
        }

        // Tells the caller through the shared reference that this link has been dealt with.
        linkProcessed.element = true
    }
}
