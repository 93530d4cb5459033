/*
 * Lays out catalog issues for a RecyclerView as an accessible section and a no-access section,
 * with a header row before each section only when both sections are set, plus an optional footer
 * view as the last row. getItemCount, getItemViewType and issueAt each work out this same position
 * layout on their own, so changing one of them means changing the others to match.
 * setIssuesSections and setFooter replace the state and trigger a full rebind. Binding an issue
 * row loads a scaled cover image, sets the configured title and attaches the click callback.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.model.SpringboardConfig

class SpringboardAdapter(
    context: Context,
    private val issueTitle: SpringboardConfig.IssueTitle,
    private val columnCount: Int?,
    private val onClickListener: (CatalogEntry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Either group may be null. A null group adds no rows, and if either group is null, no header
     * rows are shown.
     */
    private var issuesWithAccess: CatalogEntryGroup? = null
    private var issuesWithNoAccess: CatalogEntryGroup? = null
    /**
     * While non-null, this view takes one extra row at the very end and is used directly as the
     * footer holder's itemView.
     */
    private var footerView: View? = null

    /**
     * Fixed cover width per column when a column count is given, e.g. display width 1080 with 3
     * columns gives 360. Stays null otherwise, which makes binding use the default thumbnail
     * sizing.
     */
    private val fixedColumnCountMaxCoverWidth =
        columnCount?.let { col ->
            ImageLoading.displaySize(context).width / col
        }

    // With both sections present, position 0 and the one after the accessible issues are headers.
    private fun issueAt(position: Int): CatalogEntry? {
        // With only one group set there are no header rows, so the position indexes that group's
        // list directly.
        val issuesWithAccess = issuesWithAccess ?: return issuesWithNoAccess?.issues?.get(position)
        val issuesWithNoAccess = issuesWithNoAccess ?: return issuesWithAccess.issues?.get(position)
        val hasAccessElements = (issuesWithAccess.issues?.size ?: 0)
        // Example with 3 accessible and 2 no-access issues: positions 1–3 map to accessible
        // indexes 0–2, and positions 5–6 map to no-access indexes 0–1 after subtracting 3 plus two
        // headers. Header positions are never passed here.
        return if (position <= hasAccessElements + 1) {
            issuesWithAccess.issues?.get(position - 1)
        } else {
            issuesWithNoAccess.issues?.get(position - hasAccessElements - 2)
        }
    }

    /**
     * Only called for header positions. Position 0 takes the accessible group's title and the
     * other header takes the no-access group's title. A missing title becomes an empty string.
     */
    private fun textForHeaderAt(position: Int): String {
        return if (issuesWithAccess == null || issuesWithNoAccess == null) {
            Log.error("Headers are only display when there are issues with and without access")
            ""
        } else {
            val typicalText: String? = if (position == 0) {
                issuesWithAccess!!.title
            } else {
                issuesWithNoAccess!!.title
            }
            typicalText ?: ""
        }
    }

    override fun getItemCount(): Int {
        val issuesWithAccessCount = issuesWithAccess
        val issuesWithNoAccessCount = issuesWithNoAccess

        val issuesCount = if (footerView != null) {
            1
        } else {
            0
        }
        // Both groups set adds two header rows. For example, 3 + 2 issues plus a footer gives 1 +
        // 3 + 2 + 2 = 8 rows.
        return if (issuesWithAccessCount != null && issuesWithNoAccessCount != null) {
            issuesCount + (issuesWithAccessCount.issues?.size ?: 0) +
                (issuesWithNoAccessCount.issues?.size ?: 0) + 2
        } else if (issuesWithAccessCount != null) {
            issuesCount + (issuesWithAccessCount.issues?.size ?: 0)
        } else if (issuesWithNoAccessCount != null) {
            issuesCount + (issuesWithNoAccessCount.issues?.size ?: 0)
        } else {
            issuesCount
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The footer is checked first, so the last row is never treated as an issue or a header.
        return if (footerView != null && position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            val issuesWithAccessCount = issuesWithAccess
            val issuesWithNoAccessCount = issuesWithNoAccess
            if (issuesWithAccessCount != null && issuesWithNoAccessCount != null) {
                // The second header sits right after the accessible issues, e.g. at position 4
                // when there are 3 of them.
                if (position == 0 || position == (issuesWithAccessCount.issues?.size ?: 0) + 1) {
                    TYPE_HEADER
                } else {
                    TYPE_ITEM
                }
            } else {
                TYPE_ITEM
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The footer type is only reported while footerView is set. The exception covers a
            // footer removed between the type lookup and holder creation.
            TYPE_FOOTER -> ViewHolder(footerView ?: throw IllegalStateException("footer view is null"))
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.m_springboard_group_separator, parent, false)
                ViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false)
                // The second argument is true only when the title mode is NONE.
                IssueViewHolder(view, issueTitle == SpringboardConfig.IssueTitle.NONE)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on the computed view type rather than on the holder class, so binding follows
        // the same layout as the type lookup.
        when (getItemViewType(position)) {
            TYPE_HEADER -> {
                val view = viewHolder.itemView.findViewById<TextView>(R.id.m_group_separator_text)
                view.text = textForHeaderAt(position)
            }
            TYPE_FOOTER -> {}
            else -> {
                if (viewHolder is IssueViewHolder) {
                    val issue = issueAt(position)
                    if (issue != null) {
                        val imageView: ImageView = viewHolder.imageView
                        // A missing cover size is passed as 0×0. With a fixed column count, that
                        // column width also caps the thumbnail; otherwise default sizing is used.
                        val maximumSize = fixedColumnCountMaxCoverWidth?.let { displayInfo ->
                           ImageLoading.maximumSizeForCoverThumbnail(
                                context = imageView.context,
                                size = issue.coverImageSize ?: IntSize(0, 0),
                                maximumThumbnailWidth = displayInfo
                            )
                        } ?: ImageLoading.maximumSizeForCoverThumbnail(
                            context = imageView.context,
                            size = issue.coverImageSize ?: IntSize(0, 0)
                        )

                        // With no cover URL no image request is made, and nothing here clears the
                        // image a recycled view was showing.
                        issue.coverImageUrl?.let { url ->
                            val scaledUrl: String = ScaledImageUrlProvider.scaledImageUrl(
                                url,
                                maximumSize,
                                1,
                                ScaledImageUrlProvider.ScaledImageMode.STRETCH
                            )
                            ImageLoading.loadImageWithPlaceholders(imageView.resources, scaledUrl, maximumSize, imageView)
                        }

                        // The title comes from the issue name, the product name, or is empty,
                        // according to the adapter's title mode.
                        viewHolder.setTitle(when(this.issueTitle) {
                            SpringboardConfig.IssueTitle.TITLE -> {
                                issue.name
                            }
                            SpringboardConfig.IssueTitle.PRODUCT -> {
                                issue.productName
                            }
                            SpringboardConfig.IssueTitle.NONE -> ""
                        })
                        viewHolder.issueId = issue.uuid
                        // The listener captures this bound issue, so a recycled holder gets a new
                        // listener on each bind.
                        viewHolder.itemView.setOnClickListener { onClickListener(issue) }
                    }
                }
            }
        }
    }

    /**
     * Both groups are replaced together, and a full dataset change is signalled because positions
     * and headers may all shift.
     */
    fun setIssuesSections(issuesWithAccess: CatalogEntryGroup?, issuesWithNoAccess: CatalogEntryGroup?) {
        this.issuesWithAccess = issuesWithAccess
        this.issuesWithNoAccess = issuesWithNoAccess
        notifyDataSetChanged()
    }

    /**
     * Passing null removes the footer row. Any change triggers a full rebind because the row count
     * changes.
     */
    fun setFooter(view: View?) {
        footerView = view
        notifyDataSetChanged()
    }

    private companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_FOOTER = 2
    }
}
