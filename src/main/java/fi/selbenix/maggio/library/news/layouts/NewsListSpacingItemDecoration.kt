/*
 * Applies the layouter's spacing and separator rules to a RecyclerView. getItemOffsets reads the
 * previous, current and next view types from the adapter and copies the layouter's margin Rect
 * into outRect. onDrawOver runs after the children are drawn. For each attached child it asks the
 * layouter whether a divider is needed, then paints the tinted separator starting at the child's
 * bottom edge. Offsets, separator insets and divider rules all come from the one layouter.
 */
package fi.selbenix.maggio.library.news.layouts

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.news.NewsListAdapter

internal class NewsListSpacingItemDecoration(
    private val layouter: NewsListColumnLayouter,
    private val separatorDrawable: Drawable,
    private val separatorColorProvider: (viewType: Int) -> Int,
) : RecyclerView.ItemDecoration() {

    /**
     * The wrapped drawable can be tinted. Its tint is reset before each draw because the color
     * depends on the item's view type.
     */
    private val tintableDrawable: Drawable = DrawableCompat.wrap(separatorDrawable)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The base ItemDecoration implementation zeroes outRect, so a missing adapter leaves the
        // item with no offsets.
        super.getItemOffsets(outRect, view, parent, state)

        parent.adapter?.let { adapter ->
            val position = parent.getChildAdapterPosition(view)

            val previousItemType = adapter.getItemViewType(position - 1)
            val currentItemType = adapter.getItemViewType(position)
            val nextItemType = adapter.getItemViewType(position + 1)

            // The adapter's int view type is turned back into the enum by ordinal, so adapter view
            // types must be ViewType ordinals.
            val margins = layouter.getCellMargins(
                cellView = view,
                viewType = NewsListAdapter.ViewType.values()[currentItemType],
                previousItemType = previousItemType,
                nextItemType = nextItemType,
            )

            // All four sides are overwritten, so the layouter's Rect fully decides the offsets.
            outRect.left = margins.left
            outRect.top = margins.top
            outRect.right = margins.right
            outRect.bottom = margins.bottom
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        (0..parent.childCount).forEach { index ->
            parent.getChildAt(index)?.let { child ->
                val position = parent.getChildAdapterPosition(child)
                // Without an adapter the child is skipped and no separator is drawn for it.
                val adapter = parent.adapter ?: return@forEach

                val itemType = adapter.getItemViewType(position)
                val nextItemType = adapter.getItemViewType(position + 1)
                val nextNextItemType = adapter.getItemViewType(position + 2)

                // Two following view types are passed so the layouter can decide from more than
                // the immediate neighbour.
                if (layouter.viewTypeNeedsBottomDivider(itemType, nextItemType, nextNextItemType)) {
                    val horizontalPadding = layouter.horizontalPaddingForSeparator(itemType)

                    val left = child.left + horizontalPadding
                    val right = child.right - horizontalPadding
                    // The separator begins at the child's bottom and is as tall as the drawable's
                    // intrinsic height, so it fills the space below the cell.
                    val top = child.bottom
                    val bottom = top + separatorDrawable.intrinsicHeight

                    tintableDrawable.setTint(separatorColorProvider(itemType))
                    with(tintableDrawable) {
                        setBounds(left, top, right, bottom)
                        draw(canvas)
                    }
                }
            }
        }
    }
}
