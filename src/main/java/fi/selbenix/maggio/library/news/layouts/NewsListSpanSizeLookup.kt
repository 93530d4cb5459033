/*
 * Tells GridLayoutManager how many spans each position takes, using the adapter's view type and
 * the layouter's span rule.
 */
package fi.selbenix.maggio.library.news.layouts

import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.maggio.library.news.NewsListAdapter

internal class NewsListSpanSizeLookup(
    private val newsListAdapter: NewsListAdapter,
    private val layouter: NewsListColumnLayouter,
) : GridLayoutManager.SpanSizeLookup() {

    init {
        // Span indices are cached because the span size depends only on the view type.
        isSpanIndexCacheEnabled = true
    }

    override fun getSpanSize(position: Int): Int {
        val viewType = newsListAdapter.getItemViewType(position)
        return layouter.getSpanSizeForViewType(viewType)
    }
}
