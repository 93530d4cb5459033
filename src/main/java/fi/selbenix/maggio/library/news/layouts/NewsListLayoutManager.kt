/*
 * A grid layout manager that starts with one span and copies the layouter's span count before each
 * layout pass, so column changes apply on the next layout.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class NewsListLayoutManager(context: Context, private val layouter: NewsListColumnLayouter) :
    GridLayoutManager(context, 1) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        spanCount = layouter.spanCount
        super.onLayoutChildren(recycler, state)
    }
}
