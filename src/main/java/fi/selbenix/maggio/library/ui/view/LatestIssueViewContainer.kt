/*
 * Arranges a latest-issue view, an optional headlines title and headlines grid, and a
 * previous-issues header, choosing the arrangement from the width in dp. onMeasure lets the base
 * class set the width, tunes the headlines grid for it, then runs one of three measure routines.
 * onLayout picks the matching layout routine under the same conditions and places children by the
 * sizes that routine measured. Up to 600 dp, or whenever showHeadlines is false, everything stacks
 * vertically. Otherwise headlines sit right of the latest issue, split in half below 900 dp and
 * 35/65 from 900 dp.
 */
package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.gridlayout.widget.GridLayout
import fi.selbenix.common.Helpers.convertDpToPixels
import fi.selbenix.common.Helpers.convertPixelsToDp

/**
 * The constructor takes its child views, so there is no XML-inflation constructor, and this lint
 * check is silenced for that.
 */
@SuppressLint("ViewConstructor")
class LatestIssueViewContainer(
    context: Context,
    val latestIssueView: LatestIssueView,
    val previousIssuesTitleHeader: View,
    val headlinesView: HeadlinesView?,
    val headlinesTitle: View?
) : ViewGroup(context) {

    /**
     * Chooses between the stacked and side-by-side routines in both onMeasure and onLayout.
     * Assigning it directly does not change the children's visibility or request a new layout;
     * setHeadlinesVisible does both.
     */
    @JvmField
    var showHeadlines: Boolean = false

    /**
     * The latest issue becomes child 0 and the header child 1; the headlines and their title are
     * added after them only when given.
     */
    init {
        addView(latestIssueView)
        addView(previousIssuesTitleHeader)

        headlinesView?.also { addView(it) }
        headlinesTitle?.also { addView(it) }
    }

    private fun configureSubviewsForAvailableWidth(availableWidth: Int) {
        if (availableWidth == 0) {
            return // wait for width
        }

        // Example: 1000 dp gives two columns and the reduced font, 700 dp gives one column and the
        // reduced font, and 600 dp or less gives one column and the normal font.
        val columnCount: Int = if (isSuperWide(availableWidth)) 2 else 1
        val shouldUseReducedSmallFont: Boolean = !isCompact(availableWidth)

        headlinesView?.columnCount = columnCount
        headlinesView?.orientation = GridLayout.VERTICAL
        headlinesView?.setUseReducedSmallFont(shouldUseReducedSmallFont)
        headlinesView?.requestLayout()
    }

    /**
     * The width classes split at 600 and 900 dp: exactly 600 dp is compact and exactly 900 dp is
     * super wide, so each width falls in one class only.
     */
    private fun isCompact(width: Int): Boolean = convertPixelsToDp(context, width.toFloat()) <= 600

    private fun isSuperWide(width: Int): Boolean = convertPixelsToDp(context, width.toFloat()) >= 900

    private fun isWide(width: Int): Boolean =
        convertPixelsToDp(context, width.toFloat()) > 600 && convertPixelsToDp(context, width.toFloat()) < 900

    /**
     * Stacks children at x = 0. Example at 2 px per dp (14 dp = 28 px, 5 dp = 10 px), with heights
     * of 400 for the latest issue, 40 for the title, 300 for the headlines and 50 for the header:
     * the title spans 428–468, the headlines 478–778 and the header 806–856.
     */
    private fun onLayoutCompact() {
        val headlinesTopPadding: Int = convertDpToPixels(context, 14.0f).toInt()
        val headlinesTitleBottomMargin: Int = convertDpToPixels(context, 5.0f).toInt()
        var top = 0

        // top is still 0 here, so measuredHeight alone is the bottom edge.
        latestIssueView.layout(0, top, latestIssueView.measuredWidth, latestIssueView.measuredHeight)
        top += latestIssueView.measuredHeight

        // When the title is missing, its 14 dp gap is left out too, but the 5 dp margin before the
        // grid is still added.
        headlinesView?.also {
            if (showHeadlines) {
                headlinesTitle?.also { headlinesTitle ->
                    top += headlinesTopPadding
                    headlinesTitle.layout(
                        0,
                        top,
                        headlinesTitle.measuredWidth,
                        top + headlinesTitle.measuredHeight
                    )
                    top += headlinesTitle.measuredHeight
                }

                top += headlinesTitleBottomMargin
                it.layout(0, top, it.measuredWidth, top + it.measuredHeight)
                top += it.measuredHeight
            }
        }

        top += headlinesTopPadding
        previousIssuesTitleHeader.layout(
            0,
            top,
            previousIssuesTitleHeader.measuredWidth,
            top + previousIssuesTitleHeader.measuredHeight
        )
    }

    /**
     * top tracks only the left column, so the header is placed by the latest issue's height alone,
     * whatever height the headlines have.
     */
    private fun onLayoutSuperWide() {
        val headlinesTopPadding: Int = convertDpToPixels(context, 14.0f).toInt()
        val headlinesLeftPadding: Int = convertDpToPixels(context, 30.0f).toInt()
        val headlinesTitleBottomMargin: Int = convertDpToPixels(context, 5.0f).toInt()
        var top = 0
        var left = 0

        latestIssueView.layout(0, top, latestIssueView.measuredWidth, latestIssueView.measuredHeight)
        top += latestIssueView.measuredHeight

        headlinesView?.also {
            if (showHeadlines) {
                // Example at 2 px per dp in a 1000 px container: the latest issue is measured 350
                // px wide, so the headlines start at 350 + 60 = 410 and, measured 650 − 60 = 590
                // wide, end at 1000.
                left += (0 + latestIssueView.measuredWidth + headlinesLeftPadding)
                // Headlines sit beside the latest issue, starting from the top
                var headlinesTop = 0

                headlinesTitle?.also { headlinesTitle ->
                    headlinesTitle.layout(
                        left,
                        headlinesTop,
                        left + headlinesTitle.measuredWidth,
                        headlinesTop + headlinesTitle.measuredHeight
                    )

                    headlinesTop += headlinesTitle.measuredHeight
                }

                headlinesTop += headlinesTitleBottomMargin
                it.layout(left, headlinesTop, left + it.measuredWidth, headlinesTop + it.measuredHeight)
            }
        }

        // The previous-issues header goes 14 dp below the latest issue. The headlines must fit
        // beside it, and their measure height is capped so that, below the title and margin, they
        // end no lower than the header's top.
        top += headlinesTopPadding
        previousIssuesTitleHeader.layout(
            0,
            top,
            previousIssuesTitleHeader.measuredWidth,
            top + previousIssuesTitleHeader.measuredHeight
        )
    }

    /**
     * Places children the same way as the super-wide routine; only the widths from onMeasureWide
     * differ. In a 1000 px container at 2 px per dp the headlines start at 500 + 60 = 560 and are
     * 440 px wide.
     */
    private fun onLayoutWide() {
        val headlinesTopPadding: Int = convertDpToPixels(context, 14.0f).toInt()
        val headlinesLeftPadding: Int = convertDpToPixels(context, 30.0f).toInt()
        val headlinesTitleBottomMargin: Int = convertDpToPixels(context, 5.0f).toInt()
        var top = 0
        var left = 0

        latestIssueView.layout(0, top, latestIssueView.measuredWidth, latestIssueView.measuredHeight)
        top += latestIssueView.measuredHeight

        headlinesView?.also {
            if (showHeadlines) {
                left += (0 + latestIssueView.measuredWidth + headlinesLeftPadding)
                // Headlines sit beside the latest issue, starting from the top
                var headlinesTop = 0

                headlinesTitle?.also { headlinesTitle ->
                    headlinesTitle.layout(
                        left,
                        headlinesTop,
                        left + headlinesTitle.measuredWidth,
                        headlinesTop + headlinesTitle.measuredHeight
                    )

                    headlinesTop += headlinesTitle.measuredHeight
                }

                headlinesTop += headlinesTitleBottomMargin

                it.layout(left, headlinesTop, left + it.measuredWidth, headlinesTop + it.measuredHeight)
            }
        }

        top += headlinesTopPadding
        previousIssuesTitleHeader.layout(
            0,
            top,
            previousIssuesTitleHeader.measuredWidth,
            top + previousIssuesTitleHeader.measuredHeight
        )
    }

    /**
     * Measures every child at full width with unbounded height, then sums the stacked heights.
     * With the heights from the onLayoutCompact example and headlines shown, the total is 400 + 40
     * + 300 + 28 + 10 + 50 + 28 + 10 = 866 px.
     */
    private fun onMeasureCompact() {
        var height = 0
        val headlinesTopPadding: Int = convertDpToPixels(context, 14.0f).toInt()
        val headlinesTitleBottomMargin: Int = convertDpToPixels(context, 5.0f).toInt()

        // measuredWidth comes from the super.onMeasure call in onMeasure, so this routine must run
        // after it.
        val widthSpec: Int = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val wrapSpec: Int = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        latestIssueView.measure(widthSpec, wrapSpec)

        headlinesTitle?.measure(widthSpec, wrapSpec)
        // The headlines are measured even when hidden. They count toward the height only when
        // showHeadlines is true.
        headlinesView?.measure(widthSpec, wrapSpec)
        previousIssuesTitleHeader.measure(widthSpec, wrapSpec)

        headlinesView?.also { headlinesView ->
            if (showHeadlines) {
                headlinesTitle?.also {
                    height += it.measuredHeight
                }

                height += headlinesView.measuredHeight + headlinesTopPadding + headlinesTitleBottomMargin
            }
        }

        height += latestIssueView.measuredHeight
        height += previousIssuesTitleHeader.measuredHeight + headlinesTopPadding + headlinesTitleBottomMargin

        setMeasuredDimension(measuredWidth, height)
    }

    private fun onMeasureSuperWide() {
        val headlinesTopPadding: Int = convertDpToPixels(context, 14.0f).toInt()
        val headlinesLeftPadding: Int = convertDpToPixels(context, 30.0f).toInt()
        val headlinesTitleBottomMargin: Int = convertDpToPixels(context, 5.0f).toInt()

        val widthSpec: Int = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val wrapSpec: Int = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        // The latest issue gets 35% of the width. The headlines and their title share the
        // remaining 65%, less the 30 dp gap.
        latestIssueView.measure(
            MeasureSpec.makeMeasureSpec((measuredWidth * 0.35).toInt(), MeasureSpec.EXACTLY),
            wrapSpec
        )

        headlinesTitle?.measure(
            MeasureSpec.makeMeasureSpec(
                (measuredWidth * 0.65).toInt() - headlinesLeftPadding,
                MeasureSpec.EXACTLY
            ),
            wrapSpec
        )

        // Example at 2 px per dp, with a 400 px latest issue and a 40 px title: the cap is 400 +
        // 28 − 40 − 10 = 378 px, so the grid spans 50–428 and the header starts at 428. A title at
        // least 9 dp taller than the latest issue drives the cap to 0.
        headlinesView?.measure(
            MeasureSpec.makeMeasureSpec(
                (measuredWidth * 0.65).toInt() - headlinesLeftPadding,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                (latestIssueView.measuredHeight + headlinesTopPadding - (headlinesTitle?.measuredHeight ?: 0) - headlinesTitleBottomMargin).coerceAtLeast(0),
                MeasureSpec.AT_MOST
            )
        )

        previousIssuesTitleHeader.measure(widthSpec, wrapSpec)

        // The headlines are not added to the height, because they sit beside the latest issue.
        setMeasuredDimension(
            measuredWidth,
            latestIssueView.measuredHeight + previousIssuesTitleHeader.measuredHeight + headlinesTopPadding + headlinesTitleBottomMargin
        )
    }

    /**
     * Works like onMeasureSuperWide with an even split: half the width for the latest issue, and
     * half less 30 dp for the headlines.
     */
    private fun onMeasureWide() {
        val headlinesTopPadding: Int = convertDpToPixels(context, 14.0f).toInt()
        val headlinesLeftPadding: Int = convertDpToPixels(context, 30.0f).toInt()
        val headlinesTitleBottomMargin: Int = convertDpToPixels(context, 5.0f).toInt()

        val widthSpec: Int = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val wrapSpec: Int = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        latestIssueView.measure(
            MeasureSpec.makeMeasureSpec((measuredWidth * 0.5).toInt(), MeasureSpec.EXACTLY),
            wrapSpec
        )

        headlinesTitle?.measure(
            MeasureSpec.makeMeasureSpec(
                (measuredWidth * 0.5).toInt() - headlinesLeftPadding,
                MeasureSpec.EXACTLY
            ),
            wrapSpec
        )

        headlinesView?.measure(
            MeasureSpec.makeMeasureSpec(
                (measuredWidth * 0.5).toInt() - headlinesLeftPadding,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                (latestIssueView.measuredHeight + headlinesTopPadding - (headlinesTitle?.measuredHeight ?: 0) - headlinesTitleBottomMargin).coerceAtLeast(0),
                MeasureSpec.AT_MOST
            )
        )

        previousIssuesTitleHeader.measure(widthSpec, wrapSpec)

        setMeasuredDimension(
            measuredWidth,
            latestIssueView.measuredHeight + previousIssuesTitleHeader.measuredHeight + headlinesTopPadding + headlinesTitleBottomMargin
        )
    }

    /**
     * These branches must match onMeasure's, because each layout routine relies on the child sizes
     * its own measure routine produced. A wide or super-wide width with headlines hidden falls
     * through to the stacked layout.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        when {
            isCompact(measuredWidth) -> onLayoutCompact()
            isWide(measuredWidth) && showHeadlines -> onLayoutWide()
            isSuperWide(measuredWidth) && showHeadlines -> onLayoutSuperWide()
            else -> onLayoutCompact()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The base View measure stores the width from the spec (its size for EXACTLY or AT_MOST).
        // Every branch below reads that value as measuredWidth.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        configureSubviewsForAvailableWidth(measuredWidth)

        when {
            isCompact(measuredWidth) -> {
                // The padding flag is set before measuring so that the latest issue's size
                // reflects it. It is turned off only in the side-by-side cases.
                latestIssueView.setUseInternalPaddingInPortraitMode(true)
                onMeasureCompact()
            }
            isWide(measuredWidth) && showHeadlines -> {
                latestIssueView.setUseInternalPaddingInPortraitMode(false)
                onMeasureWide()
            }
            isSuperWide(measuredWidth) && showHeadlines -> {
                latestIssueView.setUseInternalPaddingInPortraitMode(false)
                onMeasureSuperWide()
            }
            else -> {
                latestIssueView.setUseInternalPaddingInPortraitMode(true)
                onMeasureCompact()
            }
        }
    }

    /**
     * Before the first measure, measuredWidth is 0, so the grid setup is skipped. The
     * requestLayout call makes onMeasure and onLayout choose their branch again with the new flag.
     */
    fun setHeadlinesVisible(visible: Boolean) {
        showHeadlines = visible

        if (visible) {
            headlinesView?.visibility = View.VISIBLE
            headlinesTitle?.visibility = View.VISIBLE
        } else {
            headlinesView?.visibility = View.GONE
            headlinesTitle?.visibility = View.GONE
        }

        configureSubviewsForAvailableWidth(measuredWidth)
        requestLayout()
    }
}
