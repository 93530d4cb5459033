/*
 * Feeds a RecyclerView with issue cells built from a list of CatalogEntry. An optional prebuilt
 * latest-issue view takes the first position and an optional footer view takes the last.
 * getItemCount and getItemViewType lay out the positions, onCreateViewHolder supplies the matching
 * view, and onBindViewHolder fills the cell from the entry at the same index. setIssues and
 * setFooter replace the data and rebind everything.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer

@SuppressLint("StaticFieldLeak")
internal class IssuesAdapter(val context: Context,
                             val latestIssueViewContainer: LatestIssueViewContainer?,
                             val hideInfoArea: Boolean,
                             val onClickListener: (View, CatalogEntry) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    constructor(context: Context, latestIssueViewContainer: LatestIssueViewContainer?,
                onClickListener: (View, CatalogEntry) -> Unit) : this(
        context, latestIssueViewContainer, false, onClickListener
    )
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Adapter positions are used directly as indices into this list; the footer, when set, comes
     * after all entries.
     */
    private var issues: List<CatalogEntry>? = null

    private var footerView: View? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        var itemCount = 0
        if (issues != null) {
            itemCount += issues!!.size
        }
        if (footerView != null) {
            itemCount++
        }
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        // The footer check comes first. With no issues and a footer, position 0 is the footer even
        // when a latest-issue container exists.
        if (footerView != null && position == itemCount - 1) {
            return ITEM_TYPE_FOOTER
        } else if (isLatestIssueView(position)) {
            return ITEM_TYPE_LATEST_ISSUE
        }
        return ITEM_TYPE_ISSUE
    }

    fun isLatestIssueView(position: Int): Boolean {
        // The latest-issue view replaces the normal cell at position 0, which still shows the
        // first entry.
        return latestIssueViewContainer != null && position == 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_TYPE_FOOTER) {
            return
        }

        if (viewHolder !is IssueViewHolder || issues == null) {
            return
        }

        val issue = issues!![position] ?: return
        if(isLatestIssueView(position)){
            (viewHolder.itemView as LatestIssueViewContainer).latestIssueView.setIssue(issue)
            viewHolder.issueId = issue.uuid
        } else {
            val imageView = viewHolder.imageView
            val maximumSize = ImageLoading.maximumSizeForCoverThumbnail(imageView.context, issue.coverImageSize ?: IntSize(0, 0))

            val coverImageUrl = issue.coverImageUrl
            if (coverImageUrl != null) {
                val imageUrl = ScaledImageUrlProvider.scaledImageUrl(coverImageUrl, maximumSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                // The same maximumSize sets the requested image size and the area in which the
                // loading indicator is centred.
                ImageLoading.loadImageWithPlaceholders(imageView.resources, imageUrl, maximumSize, imageView)

            }
            viewHolder.setTitle(issue.name)
            viewHolder.issueId = issue.uuid
            // The listener is set on each bind so it captures this position's entry; the
            // latest-issue cell gets no listener here.
            viewHolder.itemView.setOnClickListener() { onClickListener(viewHolder.itemView, issue) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_FOOTER) {
                if (footerView == null) {
                    throw IllegalStateException("footer view is null")
                }
                // Every footer holder wraps the same single footerView.
                ViewHolder(footerView!!)
            } else {
                val view = if (viewType == ITEM_TYPE_LATEST_ISSUE) {
                    // A View can have only one parent, so the shared container is removed from its
                    // previous parent before it is handed to the new holder.
                    latestIssueViewContainer!!.parent?.let { parent ->
                        (parent as ViewGroup).removeView(latestIssueViewContainer)
                    }
                    latestIssueViewContainer
                } else {
                    inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
                }
                // The latest-issue container is wrapped in an IssueViewHolder too, so it must
                // contain the view ids that class looks up.
                return IssueViewHolder(view, hideInfoArea)
            }
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        // notifyDataSetChanged rebinds every visible cell without diffing.
        notifyDataSetChanged()
    }

    fun setFooter(footerView: View?) {
        this.footerView = footerView
        notifyDataSetChanged()
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder.
         */
        const val ITEM_TYPE_LATEST_ISSUE = 0
        const val ITEM_TYPE_ISSUE = 1
        const val ITEM_TYPE_FOOTER = 2
    }
}
