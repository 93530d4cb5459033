/*
 * Feeds a RecyclerView with a fixed header view at position 0, followed by one cover-and-title
 * cell per bookmark. Adapter positions are shifted down by one to reach bookmark indexes. That
 * shifted index is what the click listener and the optional selection delegate receive.
 * setBookmarks replaces the whole list and redraws every cell.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark

internal class BookmarksAdapter(
    val context: Context,
    val headerView: View,
    val onClickListener: (Bookmark, Int) -> Unit,
    val selectionDelegate: SelectionDelegate? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)

    private var bookmarks: List<Bookmark>? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)



    override fun getItemCount(): Int {
        val size: Int
        /**
         * With no bookmarks the header is hidden too. Null or empty gives 0 items, while three
         * bookmarks give 4.
         */
        size = if (bookmarks == null || bookmarks!!.isEmpty()) {
            0
        } else {
            bookmarks!!.size + 1 // +1 for header
        }

        return size
    }


    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_ISSUE
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (position > 0) {
            val issueViewHolder = viewHolder as IssueViewHolder
            // Position 1 maps to bookmark 0. The header at position 0 arrives ready-made and is
            // never bound here.
            val bookmarkPosition = position - 1
            val bookmark = bookmarks?.get(bookmarkPosition) ?: return

            val imageView = issueViewHolder.imageView
            val resources = imageView.resources
            val context = imageView.context
            // The thumbnail is requested at the size ImageLoading computes for a cover thumbnail,
            // with the argument 1 and CROP mode. The same size is reused for the placeholders.
            val pulse = ImageLoading.maximumSizeForCoverThumbnail(
                    context, BookmarksAdapterKt.minimumPlaceholderImageSize
            )
            val thumbnailUrl = ScaledImageUrlProvider.scaledImageUrl(
                    bookmark.thumbnailUrl.toString(),
                    pulse,
                    1,
                    ScaledImageUrlProvider.ScaledImageMode.CROP
            )
            ImageLoading.loadImageWithPlaceholders(resources, thumbnailUrl, pulse, imageView)

            issueViewHolder.setTitle(bookmark.description)

            // Without a delegate, no cell is shown as selected.
            issueViewHolder.setSelected(selectionDelegate?.isSelected(bookmarkPosition) == true)

            issueViewHolder.itemView.setOnClickListener {
                onClickListener.invoke(bookmark, bookmarkPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Header cells reuse the single headerView given to the constructor. Every other cell
        // inflates the grid issue layout without attaching it to the parent.
        val holder: RecyclerView.ViewHolder = if (viewType == TYPE_HEADER) {
            ViewHolder(headerView)
        } else {
            val itemView = inflater.inflate(
                    R.layout.m_recycler_grid_item_issue,
                    parent,
                    false
            )
            IssueViewHolder(itemView, false)
        }

        return holder
    }

    fun setBookmarks(bookmarks: List<Bookmark>?) {
        this.bookmarks = bookmarks
        notifyDataSetChanged()
    }

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ISSUE = 1
    }
}
