/*
 * Shows the user's bookmarks in a grid that has a full-width title row, and lets the user open a
 * bookmark or delete a selection of them. onAttach takes the host as IssueCallbacks, and onCreate
 * fetches the provider and user profile. onCreateView must then build the adapter, empty-text view
 * and toolbar before loadBookmarks runs, because loading writes to them. A tap goes through
 * onBookmarkClicked. Outside delete mode it opens the bookmark through the host. In delete mode it
 * toggles selectedPositions, which the adapter reads through isSelected and which
 * deleteSelectedItems uses as indices into the current list.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

/**
 * This class implements a fragment for the view that displays the bookmarks
 */
internal class BookmarksFragment : Fragment(), DeleteItemsToolbar.Listener, BookmarksAdapter.SelectionDelegate, ScrollableFragment {

    /**
     * Stays null when the holder has no provider; onCreate only logs this. Every use goes through
     * ?., so loading and deleting then do nothing.
     */
    private var bookmarksProvider: BookmarksProvider? = null
    /**
     * The list last handed to the adapter: the provider's load result, its last known bookmarks,
     * or null when the user is not signed in.
     */
    private var bookmarks: List<Bookmark>? = null

    /** The grid for bookmarks. */
    private lateinit var gridView: RecyclerView

    private lateinit var layoutManager: DynamicColumnsGridLayoutManager

    /** The text view that will be show if there are no bookmarks. */
    private lateinit var emptyText: TextView

    /** The adapter providing bookmarks to [gridView]. */
    private lateinit var bookmarksAdapter: BookmarksAdapter

    /**
     * Holds positions toggled in delete mode. The set is emptied when delete mode starts and when
     * it ends, so a selection never carries over.
     */
    private var selectedPositions: MutableSet<Int> = HashSet()

    private lateinit var deleteItemsToolbar: DeleteItemsToolbar
    /**
     * Decides whether a tap opens the bookmark or toggles its selection.
     */
    private var inDeleteMode: Boolean = false

    /** The callback that will get notified about user selections. */
    private lateinit var issueCallback: IssueCallbacks

    private lateinit var userProfile: UserProfile

    /**
     * Read once when the fragment is constructed; the fragment's view texts come from it, but the
     * deletion error toast uses resources directly.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    companion object {
        /**
         * Creates a new instance of the bookmarks fragment.
         * @return A new instance of [BookmarksFragment].
         */
        @JvmStatic
        fun newInstance(): BookmarksFragment {
            // The fragment needs no arguments, so the bundle stays empty.
            val args = Bundle()
            val fragment = BookmarksFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // -- Lifecycle start

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement IssueCallbacks leaves issueCallback unassigned; only
        // onBookmarkClicked reads it, outside delete mode.
        if (context is IssueCallbacks) {
            issueCallback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing provider is logged rather than thrown, so the fragment still opens and shows
        // the empty message.
        BookmarksProviderHolder.bookmarksProvider()?.let {
            bookmarksProvider = it
        } ?: Log.error("BookmarksFragment instantiated without a configured bookmarks provider instance")
        // A missing profile, unlike a missing provider, throws IllegalStateException.
        userProfile = UserProfile.newInstance(context) ?: error("UserProfile returned null")
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = layoutInflater.inflate(R.layout.m_fragment_bookmarks, container, false)
        rootView ?: return null

        /* group title */
        val groupTitleView: View = layoutInflater.inflate(R.layout.m_recycler_grid_group_separator, container, false)
        val separatorTextView: TextView = groupTitleView.findViewById(R.id.m_group_separator_text)
        separatorTextView.text = localeContext.getString(R.string.ui_tab_title_bookmarks)

        val context = requireContext()
        bookmarksAdapter = BookmarksAdapter(context, groupTitleView, this::onBookmarkClicked, this)
        with(rootView) {
            gridView = findViewById(R.id.m_grid)
            gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
            gridView.adapter = bookmarksAdapter
            emptyText = findViewById(android.R.id.empty)
            emptyText.text = localeContext.getString(R.string.ui_bookmarks_empty_msg)
        }

        layoutManager = DynamicColumnsGridLayoutManager(context)
        // Caps a column at 200 dp, converted to pixels for the screen density.
        layoutManager.setMaxColumnWidth(Helpers.convertDpToPixels(context, 200F).toInt())
        // Position 0 takes every column, so the header fills a row; each other position takes one
        // cell. With 3 columns the header spans 3.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) layoutManager.spanCount else 1
            }
        }
        gridView.layoutManager = layoutManager

        // Starts a provider load whose callback replaces the list. The next lines fill the grid
        // from the provider's last known bookmarks meanwhile.
        loadBookmarks()
        bookmarks = bookmarksProvider?.getLastBookmarks()
        bookmarksAdapter.setBookmarks(bookmarks)
        updateNoBookmarksMessage(bookmarks)

        val deleteItemsToolbarView = rootView.findViewById<View>(R.id.m_delete_items_toolbar)
        val editInactiveView: View = rootView.findViewById(R.id.m_toolbar_delete_items_edit_inactive)
        val editActiveView: View = rootView.findViewById(R.id.m_toolbar_delete_items_edit_active)
        deleteItemsToolbar = DeleteItemsToolbar(
            deleteItemsToolbarView,
            editInactiveView,
            editActiveView,
            localeContext.getString(R.string.ui_delete_bookmarks),
            this@BookmarksFragment
        )
        // Select-all stays off; onSelectButton does nothing either.
        deleteItemsToolbar.setSelectAllEnabled(false)
        return rootView
    }

    // -- Lifecycle end

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(gridView)
    }

    override fun viewContainsItems(): Boolean {
        return bookmarksAdapter.itemCount > 0
    }

    private fun updateNoBookmarksMessage(bookmarks: List<Bookmark>?) {
        //if there is at least one saved bookmark, we will not display the no bookmarks message
        if (bookmarks.isNullOrEmpty()) {
            emptyText.visibility = View.VISIBLE
        } else {
            emptyText.visibility = View.GONE
        }
    }

    private fun loadBookmarks() {
        // Only signed-in users load from the provider; otherwise the grid is cleared without
        // asking it.
        if (userProfile.isAuthenticated) {
            bookmarksProvider?.load { bookmarks: List<Bookmark>? ->
                this.bookmarks = bookmarks
                bookmarksAdapter.setBookmarks(bookmarks)
                updateNoBookmarksMessage(this.bookmarks)
            }
        } else {
            bookmarks = null
            bookmarksAdapter.setBookmarks(null)
            emptyText.visibility = View.VISIBLE
        }
    }

    private fun onBookmarkClicked(bookmark: Bookmark, index: Int) {
        if (inDeleteMode) {
            // Tapping the same position twice removes it again.
            if (selectedPositions.contains(index)) {
                selectedPositions.remove(index)
            } else {
                selectedPositions.add(index)
            }
            updateViews()
        } else {
            // Outside delete mode the host gets the issue UUID and page number to open.
            issueCallback.onBookmarkSelected(bookmark.issueUuid, bookmark.pageNumber)
        }
    }

    override fun onItemDeletionModeActivated() {
        inDeleteMode = true
        // No view refresh here; the first toggle or onDone calls updateViews.
        selectedPositions.clear()
    }

    override fun onSelectButton() {
        // No action needed.
    }

    override fun onDeleteButton() {
        deleteSelectedItems()
    }

    override fun onDone() {
        inDeleteMode = false
        selectedPositions.clear()
        updateViews()
    }

    override fun isSelected(position: Int): Boolean {
        return selectedPositions.contains(position)
    }

    private fun updateViews() {
        // notifyDataSetChanged redraws every cell, so the adapter asks isSelected again for each
        // position.
        deleteItemsToolbar.update(!selectedPositions.isEmpty())
        bookmarksAdapter.notifyDataSetChanged()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reloads only when the page becomes visible while resumed, so returning to this tab
        // refreshes the list.
        if (isVisibleToUser && isResumed) {
            loadBookmarks()
        }
    }

    private fun deleteSelectedItems() {
        // With no list loaded there is nothing to index, so nothing is deleted.
        val bookmarks = this.bookmarks ?: return

        // Sends one removal request per selected position, each with its own callback. Three
        // selected bookmarks can trigger up to three reloads and view updates. selectedPositions
        // is not cleared here.
        for (position in selectedPositions) {
            val bookmarkToBeRemoved = bookmarks[position]
            bookmarksProvider?.let {
                it.removeBookmark(
                    bookmarkToBeRemoved.pageNumber,
                    bookmarkToBeRemoved.issueUuid,
                    object : BookmarksGateway.BookmarksGatewayCallback {
                        override fun onRequestFinished(success: Boolean) {
                            if (success) {
                                loadBookmarks()
                                updateViews()
                            } else {
                                // A failure only shows a toast for that bookmark; requests for the
                                // other positions are unaffected.
                                Toast.makeText(
                                    context,
                                    resources.getString(fi.selbenix.editions.R.string.ui_error_removing_bookmark),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                )
            }
        }
        // Runs right after the requests are sent. It sets the adapter from the provider's last
        // bookmarks, but leaves the bookmarks field as it was.
        bookmarksAdapter.setBookmarks(bookmarksProvider?.getLastBookmarks())
    }
}
