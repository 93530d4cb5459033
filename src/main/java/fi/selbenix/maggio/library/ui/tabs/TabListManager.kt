/*
 * Drives a drawer-hosted RecyclerView of tabs. The adapter passes a tapped position to the
 * callback and then closes the drawer. A single item decoration adds bottom spacing wherever two
 * neighbouring tabs belong to different groups. The manager also listens to the drawer so that
 * swiping is unlocked only while the drawer is open, and openDrawer scrolls to a position before
 * opening.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.keskisuomalainen.areader.R

class TabListManager(
    private val listView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    tabTitleProvider: TabTitleProvider,
    layoutInflater: LayoutInflater,
    private val callback: (Int) -> Unit
) : DrawerLayout.DrawerListener {

    /**
     * The callback runs before the drawer closes, so the receiver handles the selection while the
     * drawer is still open.
     */
    private val listAdapter: TabListAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { position ->
        callback(position)
        closeDrawer()
    }

    init {
        // The decoration reads group data through the captured tabTitleProvider, so a second
        // manager on the same list keeps the first provider's grouping.
        if (listView.itemDecorationCount == 0) {
            //Don't keep adding item decorators if the list already has one
            listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    val position = parent.getChildAdapterPosition(view)
                    // The last item gets no spacing. With 5 tabs, positions 0 to 3 are compared
                    // with the next item, and position 4 keeps whatever offset it already had.
                    if (position < tabTitleProvider.count - 1) {
                        // With groups A, A, B, position 1 gets the group margin below it and
                        // position 0 gets none.
                        if (tabTitleProvider.getTabGroup(position) != tabTitleProvider.getTabGroup(position + 1)) {
                            outRect.bottom = parent.context.resources
                                .getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin).toInt()
                        } else {
                            outRect.bottom = 0
                        }
                    }
                }
            })
        }
        listView.adapter = listAdapter

        drawerLayout.addDrawerListener(this)
        // The drawer starts locked closed, so an edge swipe cannot open it and only openDrawer
        // can.
        setAllowSwipe(shouldAllowSwipe = false)
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(shouldAllowSwipe: Boolean) {
        if (shouldAllowSwipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    fun openDrawer(position: Int) {
        listView.scrollToPosition(position)
        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }

    override fun onDrawerStateChanged(newState: Int) = Unit
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) = Unit
    /**
     * Unlocking while the drawer is open lets the user swipe it shut. Closing relocks it so it
     * cannot be swiped open again.
     */
    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(shouldAllowSwipe = true)
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(shouldAllowSwipe = false)
    }
}
