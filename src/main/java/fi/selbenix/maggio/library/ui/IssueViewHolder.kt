/*
 * Holds the views of one issue cell and switches them between idle, waiting, downloading and
 * selected looks. Assigning a new non-null issueId resets the cell, so a recycled holder drops the
 * previous issue's progress and selection. The public state methods then pick a look, and
 * updateDownloadingProgress resizes an overlay on the cover to show how much is left.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.keskisuomalainen.areader.R
import java.util.Locale
import java.util.UUID

class IssueViewHolder @JvmOverloads constructor(issueView: View, hideInfoArea: Boolean = false) :
    RecyclerView.ViewHolder(issueView) {

    //region Fields

    val titleView: TextView = issueView.findViewById(R.id.m_name)
    val imageView: ImageView = issueView.findViewById(R.id.m_image)
    val loadingProgressView: FrameLayout = issueView.findViewById(R.id.m_issue_loading_progress)
    val progressBar: ProgressBar = issueView.findViewById(R.id.m_progress)
    val progressTitle: TextView = issueView.findViewById(R.id.m_progress_text)
    /**
     * These two are nullable so a layout without these ids still works, and every use of them is
     * null-checked.
     */
    val selectedOverlay: View? = issueView.findViewById(R.id.m_selected_issue_overlay)
    val infoArea: View? = issueView.findViewById(R.id.m_info_area)

    var issueId: UUID? = null
        set(value) {
            // Reassigning the same id, or null, keeps the current look, so rebinding the same
            // issue leaves its progress display alone.
            if (value != null && value != field) {
                reset()
            }
            field = value
        }

    //endregion


    //region Constructors

    init {
        issueView.run {
            if (hideInfoArea && infoArea != null) {
                infoArea.visibility = View.GONE
            }
        }
    }

    //endregion


    //region State

    fun waiting() {
        showIndeterminateProgressBar()
    }

    fun start() {
        showIndeterminateProgressBar()
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    private fun reset() {
        loadingProgressView.visibility = View.GONE
        titleView.visibility = View.VISIBLE
        progressTitle.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the bar's layout space, so toggling it does not change
        // the layout.
        progressBar.visibility = View.INVISIBLE
        setSelected(false)
    }

    fun done() {
        reset()
    }

    //endregion


    //region Progress

    private fun showIndeterminateProgressBar() {
        loadingProgressView.visibility = View.GONE
        // The title is hidden but keeps its space while the spinner shows.
        titleView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressTitle.visibility = View.GONE
    }

    private fun updateProgressView(progress: Int, statusMessage: String?) {
        // Negative progress leaves the overlay and the text as they are.
        if (progress < 0) {
            return
        }

        val layoutParams = loadingProgressView.layoutParams
        // The overlay covers the part not yet done. With a 300 px wide image and progress 40, 120
        // px are complete and the overlay is 180 px wide.
        val completedAreaLength =
            (progress.toFloat() / 100 * imageView.width).toInt()
        val incompleteAreaLength =
            imageView.width - completedAreaLength
        // Returning here also skips the text update, so a new status message at an unchanged
        // overlay width is not shown.
        if (incompleteAreaLength == layoutParams.width) {
            return
        }
        layoutParams.width = incompleteAreaLength
        layoutParams.height = imageView.height
        loadingProgressView.layoutParams = layoutParams
        // Produces text like "40% message"; a null message is formatted as the text null.
        progressTitle.setText(
            String.format(
                Locale.US,
                "%d%% %s",
                progress,
                statusMessage
            )
        )
    }

    private fun updateDownloadProgress(progress: Int, statusMessage: String?) {
        loadingProgressView.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        progressTitle.visibility = View.VISIBLE
        updateProgressView(progress, statusMessage)
    }

    fun updateDownloadingProgress(progress: Int, statusMessage: String?) {
        updateDownloadProgress(progress, statusMessage)
    }

    //endregion
    fun setSelected(selected: Boolean) {
        selectedOverlay?.visibility = if (selected) View.VISIBLE else View.GONE
    }
}
