/*
 * Each per-cell method works on neighbouring view types passed as plain integers, so an
 * implementation decides spacing and dividers from the surrounding item types without holding the
 * items themselves.
 */
package fi.selbenix.maggio.library.news.layouts

import android.graphics.Rect
import android.view.View
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter

/**
 * Decides how the news list is laid out in its grid: the list items, the view type of each article,
 * the spans, paddings and margins of the cells, and where dividers go.
 */
interface NewsListColumnLayouter {
    val spanCount: Int

    /**
     * Both arguments are nullable, yet a non-null list must come back, so implementations have to
     * cope with no items and with no title.
     */
    fun createListItems(newsItems: List<NewsItem>?, newsListTitle: String?): List<NewsListAdapter.NewsListItem>

    fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType

    fun getSpanSizeForViewType(viewType: Int): Int

    fun horizontalPadding(): Int

    fun horizontalPaddingForSeparator(viewType: Int): Int

    fun getInnerPaddingForSmallItems(): Int

    /**
     * Takes the next two item types, so whether a divider goes under a cell can depend on what
     * follows two places ahead.
     */
    fun viewTypeNeedsBottomDivider(viewType: Int, nextItemType: Int, nextNextItemType: Int): Boolean

    fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean

    fun getCellMargins(cellView: View, viewType: NewsListAdapter.ViewType, previousItemType: Int, nextItemType: Int): Rect
}
