/*
 * Turns sections of news items into a two-column grid order. It also picks view types, span sizes,
 * margins and dividers for the cells, all based on the current available width. createListItems
 * hands each section to rearrangeArticlesInSection. That method first reorders runs of small-group
 * articles so reading down each column keeps their order, then moves small articles so neighbours
 * with matching image presence share a row, and finally puts an article with an image before one
 * without. The width lambda is read anew on every call, so span count, breakpoints and padding
 * follow width changes without rebuilding the layouter.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.floor
import kotlin.math.min

/**
 * availableWidth is compared directly with dp constants and its result is passed to
 * convertDpToPixels, so it is treated as a width in dp.
 */
class NewsListMultiColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int, //need to be lazy as well to get the updated value every time
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration,
) : NewsListColumnLayouter {

    /**
     * Passes the configured section-title flag, and rearrangeArticlesInSection as the per-section
     * step, to the four-argument createListItems, so every section is reordered before it becomes
     * list items.
     */
    override fun createListItems(newsItems: List<NewsItem>?, newsListTitle: String?): List<NewsListAdapter.NewsListItem> {
        return createListItems(newsItems, newsListTitle, newsListDisplayConfiguration.showSectionTitles) { section ->
            rearrangeArticlesInSection(section)
        }
    }

    /**
     * Chooses the cell type from the article's layout style, and for some styles also from its
     * image, title length and the current width; any style not listed falls back to TOP_IMAGE.
     */
    override fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType {
        return when (article.listLayoutStyleType) {
            NewsListCellLayoutStyle.BIG -> {
                when {
                    // Unlike the pairing checks further down, an empty image URL counts as missing
                    // here.
                    article.listImageUrl.isNullOrEmpty() -> NewsListAdapter.ViewType.BIG_TEXT_ONLY
                    // On widths above 900, a title that is null or over 50 characters gets the
                    // reduced-width top-image cell instead of the side image; e.g. a 60-character
                    // title at width 950 gives TOP_IMAGE_REDUCED_WIDTH.
                    isSuperwide() && titleRequiresSingleColumn(article.title) -> NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH
                    isSuperwide() -> NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE
                    else -> NewsListAdapter.ViewType.TOP_IMAGE
                }
            }

            // Compact widths (500 or less) put the overlay image on top, wider ones to the right.
            NewsListCellLayoutStyle.FEATURED -> if (isCompact()) NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY else NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY
            NewsListCellLayoutStyle.SMALL -> {
                // NONE shares the top-image cell with TOP.
                when (article.imagePosition) {
                    NewsArticle.ImagePosition.TOP, NewsArticle.ImagePosition.NONE -> {
                        NewsListAdapter.ViewType.SMALL_TOP_IMAGE
                    }
                    NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> {
                        NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE
                    }
                }
            }

            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> NewsListAdapter.ViewType.SMALL_LIST
            NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> NewsListAdapter.ViewType.FULL_WIDTH_TEXT
            else -> NewsListAdapter.ViewType.TOP_IMAGE
        }
    }

    /**
     * Only full-width text rows inset their separator, by the outer horizontal padding in pixels.
     */
    override fun horizontalPaddingForSeparator(viewType: Int): Int = if (viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) horizontalPadding() else 0

    /**
     * Only SMALL qualifies; SMALL_GROUP_ITEM and every other style return false.
     */
    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean {
        return article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL
    }

    /**
     * True only when this cell and the next two are all SMALL_LIST, or all FULL_WIDTH_TEXT; in a
     * run of five such cells the first three get a divider and the last two do not.
     */
    override fun viewTypeNeedsBottomDivider(viewType: Int, nextViewType: Int, nextNextViewType: Int): Boolean {
        return ((viewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal && nextViewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal && nextNextViewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal)
                || (viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal && nextViewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal && nextNextViewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal))
    }

    /**
     * Full-width types span every column (two, or one on super-compact widths); other types take
     * one column.
     */
    override fun getSpanSizeForViewType(viewType: Int): Int {
        return try {
            // The int is used as a ViewType ordinal; an out-of-range value throws and is caught
            // below, giving a span of one.
            val viewTypeClass = NewsListAdapter.ViewType.values()[viewType]
            if (isFullWidthCellViewType(viewTypeClass)) {
                spanCount
            } else {
                1
            }
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Outer cells get the horizontal padding on their outer edge and half a gutter on the inner
     * edge, so two side-by-side cells sit a full gutter apart; e.g. at compact width the gutter is
     * 20 dp, giving 10 dp on each inner edge.
     */
    override fun getCellMargins(cellView: View, viewType: NewsListAdapter.ViewType, position: Int, globalUnfilteredListItemCount: Int): Rect {
        val spacing = Helpers.convertDpToPixels(context, gutterWidth() / 2).toInt()
        // The cast requires the cell to be laid out by a GridLayoutManager; other layout params
        // throw ClassCastException.
        val layoutParams = cellView.layoutParams as GridLayoutManager.LayoutParams

        return if (isFullWidthCellViewType(viewType)) {
            // Full-width cells get no side margins, only a bottom margin from
            // additionalSpacingBetweenViewGroups.
            val outerVerticalPadding = additionalSpacingBetweenViewGroups(viewType.ordinal, position, globalUnfilteredListItemCount, context)
            Rect(0, 0, 0, outerVerticalPadding)
        } else {
            val padding = horizontalPadding()
            // With a span count of one every cell has span index 0, so it gets the outer padding
            // on the left and half a gutter on the right.
            when (layoutParams.spanIndex) {
                0 -> Rect(padding, 0, spacing, 0)
                1 -> Rect(spacing, 0, padding, 0)
                else -> Rect()
            }
        }
    }

    /**
     * Recomputed on each read: 320 or less gives one column, anything wider gives two.
     */
    override val spanCount: Int
        get() = if (isSuperCompact()) {
            1
        } else {
            2
        }

    /**
     * Converts horizontalPaddingDP to pixels and truncates any fraction.
     */
    override fun horizontalPadding(): Int {
        return Helpers.convertDpToPixels(context, horizontalPaddingDP()).toInt()
    }

    override fun getInnerPaddingForSmallItems(): Int {
        return 0
    }

    /**
     * Builds a new list in which each run of SMALL_GROUP_ITEM articles is reordered by transpose.
     * A run ends at a non-group article, at a group article whose non-null title differs from the
     * previous article's title, or at the end of the input.
     */
    private fun transposeSmallGroupItems(inputItems: List<NewsItem>): MutableList<NewsItem> {
        var outputList = mutableListOf<NewsItem>()

        var smallGroupArticles = mutableListOf<NewsArticle>()
        var lastSmallGroupTitle: String? = null

        // Appends the pending run in transposed order and empties it; with nothing pending it
        // appends nothing.
        val flushSmallGroupArticles = {
            val transposedSmallGroupArticles = transpose(smallGroupArticles)
            outputList.addAll(transposedSmallGroupArticles)
            smallGroupArticles.clear()
        }

        for (item in inputItems) {
            if (item.getItemType() == NewsItem.NewsItemType.ARTICLE) {
                val article = item as NewsArticle
                if (article.listLayoutStyleType != NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                    flushSmallGroupArticles()
                    outputList.add(article)
                } else {
                    val currentSmallGroupTitle = article.listGroupTitle
                    // A null group title never starts a new run, so untitled group articles join
                    // the run in progress.
                    if (currentSmallGroupTitle != null && currentSmallGroupTitle != lastSmallGroupTitle) {
                        flushSmallGroupArticles()
                    }
                    smallGroupArticles.add(article)
                }
                lastSmallGroupTitle = article.listGroupTitle
            } else {
                outputList.add(item)
                // Resetting the title means the next titled group article after a non-article item
                // always flushes the pending run first.
                lastSmallGroupTitle = null
            }
        }

        // Flushes a run that is still pending when the input ends.
        flushSmallGroupArticles()

        return outputList
    }

    /**
     * Walks adjacent SMALL pairs and, when the first has no image URL and the second has one,
     * swaps them so the one with an image comes first. A pairable couple is passed over as a
     * whole; a couple where only the first has an image stays as it is, and the walk moves on by
     * one.
     */
    private fun swapSmallArticlesIfLeftmostCanHaveImage(inputItems: MutableList<NewsItem>) {
        var i = 0
        while (i <= inputItems.size - 2) {
            val item = inputItems[i]
            if (item is NewsArticle && item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                val item2 = inputItems[i + 1]
                if (item2 is NewsArticle && item2.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                    if (articlesArePairable(item, item2)) {
                        // We already have a pair, all OK
                        i += 1 // skip other member
                    } else if (item.listImageUrl == null && item2.listImageUrl != null) {
                        // Can be swapped
                        inputItems[i] = item2
                        inputItems[i + 1] = item
                        // Together with the increment below, the walk resumes three positions
                        // later.
                        i += 2 // skip swapped article
                    }
                }
            }
            i++
        }
    }

    /**
     * Splits the input so the first half, which takes the extra item on odd sizes, reads down the
     * left column and the rest down the right, then interleaves them row by row; e.g. a,b,c,d,e
     * gives left a,b,c and right d,e, so the output is a,d,b,e,c. Empty input gives an empty list.
     */
    private fun transpose(input: List<NewsArticle>): List<NewsArticle> {
        val leftCount = input.size / 2 + input.size % 2
        val outputList = mutableListOf<NewsArticle>()
        val leftList = input.subList(0, leftCount)
        val rightList = input.subList(leftCount, input.size)
        val sharedCount = min(leftList.size, rightList.size)
        var i = 0
        while (i < sharedCount) {
            outputList.add(leftList[i])
            outputList.add(rightList[i])
            i++
        }
        // Only the left half can be longer, and by at most one, so at most one item remains.
        if (i < leftList.size) {
            outputList.add(leftList[i])
        }
        return outputList
    }

    /**
     * Returns a new list; the argument itself is not reordered.
     */
    private fun transposeArticlesInItemsList(inputItems: MutableList<NewsItem>): MutableList<NewsItem> {
        val outputItems = transposeSmallGroupItems(inputItems)
        return outputItems
    }

    /**
     * Works on a copy of the items, so the passed section keeps its order. Group runs are
     * transposed first, then small articles are regrouped, and the image swap runs last so it sees
     * the pairs the grouping pass settled.
     */
    private fun rearrangeArticlesInSection(section: NewsItemSection): NewsItemSection {
        var arrangement = transposeArticlesInItemsList(section.items.toMutableList())
        groupSimilarSmallArticlesToBeAdjacent(arrangement)
        swapSmallArticlesIfLeftmostCanHaveImage(arrangement)
        return NewsItemSection(section.title, arrangement)
    }

    /**
     * When two adjacent SMALL articles are not pairable, looks for a partner for the first at the
     * next position, then the one after that, and moves the partner next to it. Example: A
     * (image), B (none), C (image) becomes A, C, B.
     */
    private fun groupSimilarSmallArticlesToBeAdjacent(inputItems: MutableList<NewsItem>) {
        var i = 0
        // The loop needs an item at i + 2, so lists shorter than three items are left unchanged.
        while (i < inputItems.size - 2) {
            val item = inputItems[i]
            if (item is NewsArticle && item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                val item2 = inputItems[i + 1]
                if (item2 is NewsArticle && item2.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                    if (articlesArePairable(item, item2)) {
                        // We already have a pair, all OK
                    } else {
                        val item3 = inputItems[i + 2]
                        if (item3 is NewsArticle && item3.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                            if (articlesArePairable(item, item3)) {
                                // we can swap 3 for 2 to get 2 paired
                                inputItems[i + 1] = item3
                                inputItems[i + 2] = item2
                                // With the loop's increment, the new pair is passed over and
                                // scanning resumes after it.
                                i += 1 // skip pair
                            } else if (i < inputItems.size - 3) {
                                val item4 = inputItems[i + 3]
                                if (item4 is NewsArticle && item4.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                                    // Example: A (image), B, C, D (image), with B and C imageless,
                                    // becomes A, D, B, C, so B and C stay together.
                                    if (articlesArePairable(item, item4)) {
                                        // we can swap 3 for 2 to get 2 paired
                                        // but we also then have to swap 4 for 3 because it used to be part of the same pair
                                        inputItems[i + 1] = item4
                                        inputItems[i + 2] = item2
                                        inputItems[i + 3] = item3
                                        i += 1 // skip pair
                                    }
                                }
                            }
                        }
                    }
                }
            }
            i++
        }
    }

    /**
     * Only null counts as a missing image here, so an empty URL counts as having one.
     */
    private fun articlesArePairable(article1: NewsArticle, article2: NewsArticle): Boolean {
        // So far we can pair them up by checking if they both just have image or both have no image and that they're small
        val sameImagePresence = (article1.listImageUrl == null) == (article2.listImageUrl == null)
        val bothAreSmall =
            article1.listLayoutStyleType == NewsListCellLayoutStyle.SMALL && article2.listLayoutStyleType == NewsListCellLayoutStyle.SMALL

        return sameImagePresence && bothAreSmall
    }

    /**
     * Returns true when the title is missing or longer than 50 characters.
     */
    private fun titleRequiresSingleColumn(title: String?) = title == null || title.length > 50

    /**
     * Up to a width of 840 plus two gutters the padding is one gutter; above that it grows so the
     * remaining content stays 840 wide and centred. E.g. with a 32 gutter, width 900 gives 32 and
     * width 1000 gives (1000 − 840) / 2 = 80.
     */
    fun horizontalPaddingDP(): Float {
        val gridColumnGutterDP: Float = gutterWidth()
        return if (availableWidth() <= 840 + 2 * gridColumnGutterDP) {
            gridColumnGutterDP
        } else {
            (availableWidth() - 840) / 2f
        }
    }

    /**
     * Returns 20 on compact widths and 32 otherwise; floor leaves both unchanged.
     */
    private fun gutterWidth(): Float {
        return floor(if (isCompact()) 20.0 else 32.0).toFloat()
    }

    private fun isSuperwide(): Boolean {
        return availableWidth() > 900
    }

    private fun isCompact(): Boolean {
        return availableWidth() <= 500
    }

    /**
     * Every super-compact width (320 or less) is also compact, so it gets the 20 gutter as well as
     * a single column.
     */
    private fun isSuperCompact(): Boolean {
        return availableWidth() <= 320
    }
}
