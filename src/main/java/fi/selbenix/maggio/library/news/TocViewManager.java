package fi.selbenix.maggio.library.news;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

/**
 * The TocViewManager handles the table of contents drawer, the triggers to open the toc drawer and
 * populates the data to the adapter.
 */
public class TocViewManager implements DrawerLayout.DrawerListener {
    // region Fields
    public final DrawerLayout mDrawerLayout;
    public final ListView mTocView;
    public final TocViewAdapter mTocViewAdapter;
    // endregion

    /**
     * The Listener interface for all objects interested in the table of content related states of
     * this class.
     */
    public interface Listener {
        /**
         * On an item pressed, the toc view manager will call this function to inform all interested objects.
         *
         * @param page The page number, which is given by the user interaction.
         */
        void onTocItemClicked(int page);
    }

    // region Constructor
    /**
     * Constructor.
     *
     * @param tocView The table of content view.
     * @param drawerLayout The drawer layout.
     * @param listener The table of content listener. For more information see the
     * {@link fi.selbenix.maggio.library.news.TocViewManager.Listener}
     **/
    public TocViewManager(
            ListView tocView,
            DrawerLayout drawerLayout,
            final Listener listener
    ) {
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));

        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        mTocView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unboxing a null page number here throws, so clickable entries need a page
                // number.
                TocViewEntry viewEntry = (TocViewEntry) mTocViewAdapter.getItem(position);
                listener.onTocItemClicked(viewEntry.getPageNumber());
                closeDrawer();
            }
        });

        mDrawerLayout = drawerLayout;
        // Swipe starts locked closed and opens up only while the drawer is open; the manager only
        // receives these callbacks if it is registered as the drawer listener.
        setAllowSwipe(false);
    }
    // endregion


    /**
     * Checks if the drawer can still open.
     *
     * @return If the drawer has still data to be shown, this returns true else false
     **/
    public boolean canDrawerOpen() {
        // Also false when no list was set, because the adapter then reports 0 entries.
        return mTocViewAdapter.getCount() > 0;
    }

    /**
     * Closes the table of content drawer..
     **/
    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    /**
     * Checks if the drawer is open at the moment.
     *
     * @return If the drawer is open it returns true else false.
     **/
    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // do nothing
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // do nothing
    }

    /**
     * Opens the toc drawer.
     *
     * @param pageIndex The page index, on which the app should open the drawer.
     **/
    public void openDrawer(int pageIndex) {
        // The argument is zero-based but entries store one-based page numbers; index 4 is page 5.
        int pageNumber = pageIndex + 1;

        // Search for a table of content entry, that fits to the current page.
        int selectedIndex = -1;
        // Scans from the end, so it picks the last entry starting on or before the page. With
        // entries at pages 1, 3 and 7, page 5 selects the page 3 entry.
        for (int i = mTocViewAdapter.getCount() - 1; i >= 0; i--) {
            TocViewEntry viewEntry = (TocViewEntry)mTocViewAdapter.getItem(i);
            if (viewEntry.getPageNumber() != null && pageNumber >= viewEntry.getPageNumber()) {
                selectedIndex = i;
                break;
            }
        }

        // Set the selection in the table of content view.
        if (selectedIndex != -1) {
            mTocView.setSelection(selectedIndex);
        }

        // Open the drawer.
        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    /**
     * Activates/deactivates the drawer swipe. This will allow the user to open and close the drawer.
     *
     * @param isSwipeAllowed If true swipe is allowed.
     **/
    public void setAllowSwipe(boolean isSwipeAllowed) {
        if (isSwipeAllowed) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            // LOCKED_CLOSED also closes an open drawer and blocks swipe gestures.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Sets the toc list. If the toc list is null, the table of content drawer will not shown.
     *
     * @param tocList The table of content list.
     **/
    public void setTocList(List<TocViewEntry> tocList) {
        // A null list makes the adapter report zero entries, so canDrawerOpen returns false.
        mTocViewAdapter.setTocEntries(tocList);
    }
}
