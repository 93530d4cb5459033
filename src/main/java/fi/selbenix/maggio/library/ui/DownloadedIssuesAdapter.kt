/*
 * Shows catalog entries in a RecyclerView, with a fixed header view at adapter position 0 and one
 * cell per entry after it. setIssues replaces the list and redraws everything. getItemCount,
 * getItemViewType and onBindViewHolder then offset positions by one, so entry index = position -
 * 1. Selection state comes from the optional SelectionDelegate, and clicks are reported with the
 * entry index rather than the adapter position.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.keskisuomalainen.areader.R
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry

class DownloadedIssuesAdapter @JvmOverloads constructor(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (View, CatalogEntry, Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Stays null until setIssues is called. A null list and an empty list both produce no rows.
     */
    private var issues: List<CatalogEntry>? = null

    override fun getItemCount(): Int {
        issues?.let {
            return if (it.isNotEmpty()) {
                // The extra row is the header, so 3 issues give 4 rows.
                it.size + 1
            } else {
                // An empty list hides the header as well.
                0
            }
        }
        return 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemType = getItemViewType(position)
        // Header positions get no binding, and headerView is shown exactly as it was passed in.
        if (itemType == VIEW_TYPE_ISSUES) {
            val issueViewHolder = viewHolder as IssueViewHolder
            // The header occupies position 0, so issues are shifted by one
            val correctPosition = position - 1
            val issue: CatalogEntry? = issues?.get(correctPosition)
            issue?.let {
                val imageView = issueViewHolder.imageView
                // A missing coverImageSize falls back to IntSize(0, 0) before the thumbnail size
                // is computed.
                val size = ImageLoading.maximumSizeForCoverThumbnail(imageView.context, it.coverImageSize ?: IntSize(0, 0))
                val coverImageUrl = it.coverImageUrl
                // Entries without a cover URL start no image load.
                if (coverImageUrl != null) {
                    val placeholderUrl = ScaledImageUrlProvider.scaledImageUrl(
                        coverImageUrl,
                        size,
                        1,
                        ScaledImageUrlProvider.ScaledImageMode.STRETCH
                    )
                    ImageLoading.loadImageWithPlaceholders(imageView.resources, placeholderUrl, size, imageView)
                }
                issueViewHolder.setTitle(it.name)
                issueViewHolder.issueId = it.uuid
                // A null delegate counts as not selected. The delegate is given the entry index,
                // not the adapter position.
                issueViewHolder.setSelected(selectionDelegate?.isSelected(correctPosition) ?: false)
                // The listener is reset on every bind and captures this entry and index, so
                // position 5 reports index 4.
                issueViewHolder.itemView.setOnClickListener { _ ->
                    onClickListener.invoke(issueViewHolder.itemView, it, correctPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): RecyclerView.ViewHolder = if (itemType == VIEW_TYPE_HEADER) {
        // Every header holder wraps the same headerView instance.
        ViewHolder(headerView)
    } else {
        val layout = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
        IssueViewHolder(layout, false)
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = if (position == 0) {
        VIEW_TYPE_HEADER
    } else {
        VIEW_TYPE_ISSUES
    }

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ISSUES = 1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

//region SelectionDelegate

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

//endregion
}
