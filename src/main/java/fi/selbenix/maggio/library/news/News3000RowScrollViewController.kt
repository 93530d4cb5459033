/*
 * Shows one horizontally scrolling row of news item views: a HorizontalScrollView wraps a
 * FrameLayout whose width is derived from the row's item rects. A weakly held delegate hands out
 * views by index and takes them back when they are removed. setRowData must run before
 * reloadItems, because displayItem reads each view's frame from the stored row by index. The views
 * map records which indexes already hold a view, and every removal path clears the map first, then
 * resets each view and returns it to the delegate.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.LayoutSize
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.n3k.frame
import fi.selbenix.maggio.library.n3k.setFrame
import java.lang.ref.WeakReference

class News3000RowScrollViewController(context: Context) {

    interface News3000RowScrollViewControllerDelegate {
        fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect>
        fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController)
    }

    /**
     * Held weakly; once the delegate is gone, no views are added and removed views are not handed
     * back.
     */
    var delegate: WeakReference<News3000RowScrollViewControllerDelegate>? = null
    val scrollView: HorizontalScrollView
    var rowIndex: Int = 0
        private set
    private val contentView: FrameLayout
    private var row = listOf<LayoutRect>()
    private var views = mutableMapOf<Int, NewsItemView>()

    init {
        contentView = FrameLayout(context).also { viewGroup ->
            viewGroup.isScrollContainer = true
        }
        scrollView = HorizontalScrollView(context).also { scrollView ->
            scrollView.addView(contentView)
            scrollView.isHorizontalScrollBarEnabled = false
        }

        // The layout params are not null here because addView on the scroll view assigned defaults
        // to the content view; they are FrameLayout params, which setContentSize's cast relies on.
        val layoutParams = contentView.layoutParams

        // Start with zero content width; setContentSize sets the actual width once the row is known.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.width = 0
        contentView.layoutParams = layoutParams
    }

    private fun displayItem(index: Int) {
        // An index that already has a view is skipped, so the delegate is not asked twice for the
        // same index.
        if (views[index] != null) return

        val view = delegate?.get()?.viewAt(index, this)
        if (view != null) {
            // row[index] throws if the index is beyond the row set by setRowData.
            view.frame = row[index]
            views[index] = view
            contentView.addView(view)
        }
    }

    private fun removeAllViews() {
        // The map is copied and cleared before any delegate call, so the delegate sees no view
        // still recorded.
        val views = this.views.values.toList()
        this.views.clear()
        removeViews(views)
    }

    private fun removeViews(views: Collection<NewsItemView>) {
        for (view in views) {
            // Each view is reset before it is detached and released.
            view.prepareForReuse()
            view.removeFromParent()

            delegate?.get()?.releaseView(view, this)
        }
    }

    private fun setContentSize(size: LayoutSize) {
        val actualSize = size
        val layoutParams = contentView.layoutParams as FrameLayout.LayoutParams
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // The width is in dp and is converted to pixels; the height follows the parent.
        layoutParams.width = dpToPixels(actualSize.width).toInt()
        contentView.layoutParams = layoutParams
    }

    /**
     * Returns the indexes of the items to display; currently every item in the row.
     */
    fun getVisibleIndexes(): List<Int> {
        val visibleArea = Rect()
        scrollView.getHitRect(visibleArea)

        val visibleIndexes = mutableListOf<Int>()

        for (i in row.indices) {
            visibleIndexes.add(i)
        }

        return visibleIndexes
    }

    fun prepareForReuse() {
        removeAllViews()
    }

    /**
     * Every current view is released before the views are requested again, so the delegate may
     * hand back the same instances.
     */
    fun reloadItems() {
        removeAllViews()
        for (index in getVisibleIndexes()) {
            displayItem(index)
        }
    }

    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }

    fun setRowData(rects: List<LayoutRect>, rowIndex: Int) {
        // The rects are shifted so the topmost starts at y 0 before the content size is computed.
        val row = normalizeYOrigin(rects)
        // Compared before the new index is stored, as the scroll reset below depends on it.
        val rowIndexDidChange = rowIndex != this.rowIndex
        this.row = row
        this.rowIndex = rowIndex
        val rect = row.fold(LayoutRect.zero) { acc, rect -> acc.union(rect) }
        val size = rect.size
        // The first rect's x is added to the union width; an empty row adds 0.
        size.width += row.firstOrNull()?.x ?: 0.0
        setContentSize(size)
        // The scroll position returns to the start only for a different row, so setting the same
        // row again keeps it.
        if (rowIndexDidChange) {
            scrollView.scrollTo(0, 0)
        }
    }

}

/**
 * Moves the rects up by the smallest y among them, so the topmost one starts at y 0; x and the
 * sizes are kept.
 */
internal fun normalizeYOrigin(rects: List<LayoutRect>): List<LayoutRect> {
    // An empty list is returned as is; rects at y 40 and 60 become y 0 and 20.
    val minY = rects.minOfOrNull { it.y } ?: return rects
    return rects.map { it.moving(dx = 0.0, dy = -minY) }
}
