/*
 * Decides how news items are laid out in a one-column list. Every view type takes the single span,
 * and each article's layout style and image position pick its view type. Cell margins, inner
 * padding and separator insets follow from the view type and the width returned by availableWidth.
 * That width is read on each call, so results track width changes without rebuilding the object.
 * Below the 600 threshold, small top-image cells may show full-width images if the configuration
 * allows it.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

class NewsListSingleColumnLayouter(
    val context: Context,
    val availableWidth: () -> Int,
    val newsListDisplayConfiguration: NewsListDisplayConfiguration,
) : NewsListColumnLayouter {

    /**
     * Passes the configuration's showSectionTitles and the identity lambda `{ it }` to the
     * four-argument createListItems.
     */
    override fun createListItems(
        news: List<NewsItem>?,
        today: String?,
    ): List<NewsListAdapter.NewsListItem> =
        createListItems(news, today, newsListDisplayConfiguration.showSectionTitles) { it }

    /**
     * With one span and getSpanSizeForViewType always returning 1, every item fills the whole row.
     */
    override val spanCount: Int = 1

    override fun getSpanSizeForViewType(viewType: Int): Int = 1

    /**
     * Recomputed on every read. It is true only when the configuration flag is set and the current
     * width is below 600.
     */
    private val useFullWidthImagesForSmallItems: Boolean
        get() = newsListDisplayConfiguration.displayFullWidthImagesInSmallItemsSingleColumn &&
            availableWidth() < MAX_WIDTH_DP

    override fun horizontalPadding(): Int =
        context.resources.getDimension(R.dimen.m_list_news_horizontal_margin).toInt()

    /**
     * Only full-width text separators are inset by the list's horizontal margin. All other
     * separators span the child's full width.
     */
    override fun horizontalPaddingForSeparator(viewType: Int): Int =
        if (viewType == ViewType.FULL_WIDTH_TEXT.ordinal) horizontalPadding() else 0

    /**
     * A divider appears only between two SMALL_LIST items or two FULL_WIDTH_TEXT items.
     * nextNextItemType is not used here. For example, SMALL_LIST followed by FULL_WIDTH_TEXT gets
     * no divider.
     */
    override fun viewTypeNeedsBottomDivider(viewType: Int, nextItemType: Int, nextNextItemType: Int): Boolean =
        viewType == ViewType.SMALL_LIST.ordinal && nextItemType == ViewType.SMALL_LIST.ordinal ||
            viewType == ViewType.FULL_WIDTH_TEXT.ordinal && nextItemType == ViewType.FULL_WIDTH_TEXT.ordinal

    override fun getViewTypeForArticle(article: NewsArticle): ViewType =
        when (article.listLayoutStyleType) {
            NewsListCellLayoutStyle.BIG ->
                when {
                    // A BIG article whose image URL is null or empty falls back to the text-only
                    // big cell.
                    article.listImageUrl.isNullOrEmpty() -> ViewType.BIG_TEXT_ONLY
                    else -> ViewType.TOP_IMAGE
                }
            NewsListCellLayoutStyle.FEATURED -> ViewType.TOP_IMAGE_OVERLAY
            NewsListCellLayoutStyle.SMALL ->
                when (article.imagePosition) {
                    // NONE is handled like TOP, so a small article without an image position still
                    // uses the top-image cell.
                    NewsArticle.ImagePosition.TOP, NewsArticle.ImagePosition.NONE -> ViewType.SMALL_TOP_IMAGE
                    NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> ViewType.SMALL_LEFT_RIGHT_IMAGE
                }
            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> ViewType.SMALL_LIST
            NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> ViewType.FULL_WIDTH_TEXT
            else -> ViewType.SMALL_TOP_IMAGE
        }

    /**
     * When full-width images are used, SMALL_TOP_IMAGE cells get no side margins from
     * getCellMargins. This inner padding keeps their text aligned with the list margin.
     */
    override fun getInnerPaddingForSmallItems(): Int =
        when (useFullWidthImagesForSmallItems) {
            true -> horizontalPadding()
            false -> 0
        }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean {
        return false
    }

    override fun getCellMargins(
        cellView: View,
        viewType: NewsListAdapter.ViewType,
        previousItemType: Int,
        nextItemType: Int,
    ): Rect {
        // Only SMALL_TOP_IMAGE cells switch to full-width images. Other small types keep side
        // margins on narrow widths.
        val useFullWidthImage = useFullWidthImagesForSmallItems && viewType == NewsListAdapter.ViewType.SMALL_TOP_IMAGE

        // Full-width cells get only extra bottom spacing; narrow layouts get side padding instead.
        return if (isFullWidthCellViewType(viewType) || availableWidth() >= MAX_WIDTH_DP || useFullWidthImage) {
            // The extra bottom gap depends on this view type and the next one, with a span count
            // of 1.
            val additionalMarginToBottom =
                additionalSpacingBetweenViewGroups(
                    spanCount = spanCount,
                    viewType = viewType.ordinal,
                    nextViewType = nextItemType,
                    context = context,
                )
            Rect(0, 0, 0, additionalMarginToBottom)
        } else {
            // Narrow cells that are not full width get equal left and right margins and no extra
            // bottom gap.
            val padding = horizontalPadding()
            return Rect(padding, 0, padding, 0)
        }
    }

    companion object {
        /**
         * Compared directly with availableWidth() and with the value passed to padding, and with
         * the dp-converted width in paddingInPixels.
         */
        private const val MAX_WIDTH_DP = 600

        // Side padding of 15% of the width once it exceeds MAX_WIDTH_DP.
        fun paddingInPixels(context: Context, pixels: Int): Int =
            if (Helpers.convertPixelsToDp(context, pixels.toFloat()) > MAX_WIDTH_DP) (pixels * .15F).toInt() else 0

        /**
         * Compares the argument with 600 without converting units. For example, 1000 gives 150 and
         * 600 gives 0.
         */
        fun padding(pixels: Int): Int = if (pixels > MAX_WIDTH_DP) (pixels * .15F).toInt() else 0
    }
}
