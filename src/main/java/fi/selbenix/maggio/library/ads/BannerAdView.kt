/*
 * Hosts an AdViewContainer's view in a full-width frame and reports the ad's laid-out height.
 * preload or load asks the container to fetch, and its callback adds the view as the only child.
 * Visibility is rechecked on attach, detach and every view-tree scroll, and only changes are sent
 * as didAppear or didDisappear. dispose releases the ad and reports a height of zero.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.AdViewContainer

@SuppressLint("ViewConstructor")
public class BannerAdView(context: Context, private val adViewContainer: AdViewContainer) :
    FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {

    public var heightChangeListener: ((Int) -> Unit)? = null
    private var previousVisibilityStatus: Boolean = false
    private var onLayoutChangeListener: View.OnLayoutChangeListener? = null

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun addAdViewAsSubviewIfPossible() {
        // Once a child exists, later preload or load callbacks do nothing.
        if (childCount != 0) {
            return
        }

        val adView = adViewContainer.view ?: return

        // Bottom spacing is added when the ad is taller than 1 px, asks for more than 1 px, or
        // wraps its content. An unmeasured ad with a fixed height of 1 or MATCH_PARENT gets none.
        if (adView.height > 1 || adView.layoutParams.height > 1 || adView.layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setPadding(0, 0, 0, context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing))
        }

        // Drops the listener from an earlier pass so the ad view doesn't carry two.
        onLayoutChangeListener?.let { adView.removeOnLayoutChangeListener(it) }
        onLayoutChangeListener = object : View.OnLayoutChangeListener {
            private var firstPass = true
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                val height = bottom - top
                val oldHeight = oldBottom - oldTop

                // The first layout always reports, even with an unchanged height, so the listener
                // learns the initial height.
                if (height != oldHeight || firstPass) {
                    firstPass = false
                    heightChangeListener?.invoke(height)
                }
            }
        }
        adView.addOnLayoutChangeListener(onLayoutChangeListener)
        addView(adView)
    }

    private fun forwardVisibilityState() {
        if (childCount == 0) {
            return
        }
        val isAdVisible = isAdVisible()
        // previousVisibilityStatus starts false, so an ad that is hidden on the first check sends
        // nothing.
        if (isAdVisible == previousVisibilityStatus) {
            return
        }
        previousVisibilityStatus = if (isAdVisible) {
            adViewContainer.didAppear()
            true
        } else {
            adViewContainer.didDisappear()
            false
        }
    }

    /**
     * The result is false when the container has no view or the view is entirely clipped off
     * screen.
     */
    private fun isAdVisible(): Boolean = adViewContainer.view?.getGlobalVisibleRect(Rect()) ?: false

    public fun dispose() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
        // This is reset so that a reloaded ad reports didAppear again.
        previousVisibilityStatus = false
        heightChangeListener?.invoke(0)
    }

    public fun isInAVisiblePosition(): Boolean = parent != null

    public fun load() {
        adViewContainer.load {
            addAdViewAsSubviewIfPossible()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    public fun preload() {
        adViewContainer.preload {
            addAdViewAsSubviewIfPossible()
        }
    }
}
