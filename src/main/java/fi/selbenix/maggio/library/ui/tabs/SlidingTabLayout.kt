/*
 * The three group containers are built once in init. Every call to setViewPager, setTheme or
 * setTabTitleProvider throws all tab views away and rebuilds them through populateTabs, so these
 * setters can come in any order, and tabs appear only once a title provider is set. Each tab
 * becomes a TabCell that records its page position, group, title view and indicator. showSelection
 * walks these cells to restyle titles and move the indicator; it runs after each rebuild and on
 * every page selection the pager reports. Click handlers read the pager at tap time, so they
 * always act on the current one.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * Tab bar of a pager. Tabs of the left and right groups stay pinned at the bar's ends, the center
 * group scrolls between them and keeps the selected tab in view. The selected tab is underlined
 * and drawn in the selected title style. Tapping a tab shows its page; tapping the selected tab
 * asks to scroll its page to the top.
 */
class SlidingTabLayout(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), TabNavigator {

    private val leftTabs = LinearLayout(context)
    private val centerTabs = LinearLayout(context)
    /**
     * Only the center group scrolls; leftTabs and rightTabs sit outside it, so their tabs stay
     * visible at any scroll position.
     */
    private val centerScrollView = HorizontalScrollView(context)
    private val rightTabs = LinearLayout(context)

    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var theme: TabNavigatorTheme? = null
    private var topScrollListener: TapToScrollToTopListener? = null
    /**
     * Rebuilt together with the views in populateTabs; showSelection relies on it listing exactly
     * the cells now on screen.
     */
    private val tabCells = mutableListOf<TabCell>()

    /**
     * position is the pager page of the tab, whichever group container the view sits in.
     */
    private class TabCell(val position: Int, val group: TabGroup, val view: LinearLayout, val titleView: TextView, val indicator: View)

    /**
     * A single instance, so setViewPager can detach it from the previous pager.
     */
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            showSelection(position)
        }
    }

    init {
        orientation = HORIZONTAL
        centerScrollView.isHorizontalScrollBarEnabled = false
        // Stretches centerTabs to the strip's width when the tabs are narrower than it, so a short
        // center group fills the space instead of leaving a gap.
        centerScrollView.isFillViewport = true
        centerScrollView.addView(centerTabs, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(leftTabs, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Zero width with weight 1 gives the strip whatever width the pinned groups leave. For
        // example, a 1080 px bar with a 200 px left group and a 160 px right group leaves a 720 px
        // strip.
        addView(centerScrollView, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        addView(rightTabs, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setViewPager(viewPager: ViewPager) {
        // The listener is registered only on a new pager, so setting the same pager again does not
        // add it twice.
        if (viewPager != this.viewPager) {
            this.viewPager?.removeOnPageChangeListener(pageChangeListener)
            viewPager.addOnPageChangeListener(pageChangeListener)
            this.viewPager = viewPager
        }
        // The pager is set again whenever its pages change, so the tabs are rebuilt here.
        populateTabs()
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        this.theme = theme
        // The theme's paddings are in dp and converted here, unlike the indicator thickness.
        setBackgroundColor(theme.backgroundColor)
        setPadding(0, dpToPixels(theme.tabBarViewTopPadding.toFloat()), 0, dpToPixels(theme.tabBarViewBottomPadding.toFloat()))
        populateTabs()
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        populateTabs()
    }

    /**
     * setViewPager must come first, because the listener goes straight to the current pager.
     */
    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // Call the listener just like ViewPager
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    /**
     * The views are cleared before the provider is checked, so without a provider the bar stays
     * empty.
     */
    private fun populateTabs() {
        leftTabs.removeAllViews()
        centerTabs.removeAllViews()
        rightTabs.removeAllViews()
        tabCells.clear()
        val provider = tabTitleProvider ?: return

        // Positions run from 0 to count - 1 in page order, and each tab goes into its group's
        // container. For example, the groups LEFT, CENTER, CENTER, RIGHT give one pinned tab on
        // each side and two scrolling tabs between them.
        for (position in 0 until provider.count) {
            val group = provider.getTabGroup(position)
            val cell = createCell(provider, position, group)
            tabCells.add(cell)
            // Any group other than left or right goes to the scrolling center.
            val container = when (group) {
                TabGroup.TAB_GROUP_LEFT -> leftTabs
                TabGroup.TAB_GROUP_RIGHT -> rightTabs
                else -> centerTabs
            }
            container.addView(cell.view, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Reapplies the selection styling after the rebuild; before a pager is set, the first tab
        // is shown as selected.
        showSelection(viewPager?.currentItem ?: 0)
    }

    private fun createCell(provider: TabTitleProvider, position: Int, group: TabGroup): TabCell {
        // The provider may return a view still attached to an earlier cell; it is detached first,
        // because a view can have only one parent.
        val providedView = provider.getTitleView(position)
        (providedView.parent as? ViewGroup)?.removeView(providedView)
        // An icon tab shows its title beside the icon.
        val titleView = providedView as? TextView ?: TextView(context).apply {
            // A provided view that is neither a TextView nor an ImageView gives a text-only tab,
            // since the drawable is then null.
            setCompoundDrawablesWithIntrinsicBounds((providedView as? ImageView)?.drawable, null, null, null)
            compoundDrawablePadding = dpToPixels(ICON_TITLE_SPACING_DP)
        }
        // The provider's title replaces any text that a provided TextView already had.
        titleView.text = provider.getTitle(position)
        titleView.gravity = Gravity.CENTER
        titleView.maxLines = 1
        val horizontalPadding = dpToPixels(TAB_HORIZONTAL_PADDING_DP)
        // The padding is on the title, so the indicator, which is as wide as the cell, reaches 16
        // dp beyond the text on each side.
        titleView.setPadding(horizontalPadding, 0, horizontalPadding, 0)

        // A vertical cell is as wide as its title, and its indicator as wide as the cell, under the title.
        val cell = LinearLayout(context)
        cell.orientation = VERTICAL
        // Zero height with weight 1 gives the title all the height that the indicator does not
        // take.
        cell.addView(titleView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f))

        val indicator = View(context)
        // The theme's thickness is in pixels already.
        val indicatorHeight = theme?.selectedIndicatorThickness?.toInt() ?: dpToPixels(DEFAULT_INDICATOR_THICKNESS_DP)
        cell.addView(indicator, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight))

        // Without a theme, the indicator gets no color and so is not seen, and the cell gets no
        // pressed highlight.
        theme?.let { theme ->
            indicator.setBackgroundColor(theme.selectedIndicatorColor)
            val highlight = StateListDrawable()
            // Only the pressed state has a drawable, so the cell shows the highlight color while
            // touched and is transparent otherwise.
            highlight.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(theme.selectionViewBackgroundColor))
            cell.background = highlight
        }

        cell.setOnClickListener {
            // A tap before any pager is set does nothing.
            val pager = viewPager ?: return@setOnClickListener
            if (pager.currentItem == position) {
                topScrollListener?.onTapToScrollToTop()
            } else {
                pager.currentItem = position
            }
        }
        return TabCell(position, group, cell, titleView, indicator)
    }

    private fun showSelection(selectedPosition: Int) {
        for (cell in tabCells) {
            val selected = cell.position == selectedPosition
            // INVISIBLE rather than GONE keeps the indicator's height in every cell, so titles do
            // not shift when the selection moves.
            cell.indicator.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            // Without a theme only the indicator changes; continue skips the title styling.
            val style = theme?.let { if (selected) it.selectedItemTitleStyle else it.unselectedItemTitleStyle } ?: continue
            val titleView = cell.titleView
            titleView.setTextColor(style.color)
            titleView.typeface = style.typeface
            // The size is in sp, so it follows the user's font scale.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSP)
            titleView.isAllCaps = style.uppercase
        }

        // There is nothing to scroll to when no cell has this position, for example when the
        // pager's item is past the provider's count.
        val selectedCell = tabCells.firstOrNull { it.position == selectedPosition } ?: return
        // Pinned tabs are always visible, so only a center tab makes the strip scroll.
        if (selectedCell.group != TabGroup.TAB_GROUP_LEFT && selectedCell.group != TabGroup.TAB_GROUP_RIGHT) {
            // Keeps the selected center tab in the middle of the scrolling strip once laid out.
            centerScrollView.post {
                val view = selectedCell.view
                // Centers the cell. For example, a 200 px cell at left 900 in a 720 px strip
                // scrolls to 900 - 260 = 640; the scroll view clamps targets past either end.
                centerScrollView.smoothScrollTo(view.left - (centerScrollView.width - view.width) / 2, 0)
            }
        }
    }

    /**
     * Fractions of a pixel are dropped by the truncation.
     */
    private fun dpToPixels(dp: Float): Int = Helpers.convertDpToPixels(context, dp).toInt()

    companion object {
        private const val TAB_HORIZONTAL_PADDING_DP = 16f
        private const val DEFAULT_INDICATOR_THICKNESS_DP = 2f
        private const val ICON_TITLE_SPACING_DP = 4f
    }
}
