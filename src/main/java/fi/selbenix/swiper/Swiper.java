/*
 * Sets out a paging view's contract: the Swiper moves between pages and edits them, a DataSource
 * supplies the views and the count, and a Delegate hears which page shows and how far a swipe has
 * gone. A data source reports its changes through the Listener handed to it.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Pages that are swiped through one at a time; pages are numbered from 0.
 */
public interface Swiper {
    /**
     * Rebuilds every page from the data source.
     */
    void reloadData();

    void insertPage(int index);

    void removePage(int index);

    /**
     * @return the index of the page shown, or -1 when there are none.
     */
    int getCurrentPageIndex();

    /**
     * animated chooses between a scrolled move and an immediate jump.
     */
    void setCurrentPageIndex(int index, boolean animated);

    int getPageCount();

    /**
     * Supplies the pages.
     */
    interface DataSource {
        View getContentForPage(int index, Context context);

        int getPageCount();

        /**
         * Called after the page's view has been taken out of the swiper.
         */
        void onDidRemovePage(View view, int index);

        void setListener(Listener listener);

        interface Listener {
            /**
             * The data source's pages have changed.
             */
            void onDataChanged();
        }
    }

    /**
     * Told which pages show and how a swipe moves between them.
     */
    interface Delegate {
        void onPageDidAppear(int index);

        void onPageDidDisappear(int index);

        /**
         * @param offset how far the swipe has moved from fromIndex towards toIndex, from 0 to 1.
         */
        void onPan(float offset, int fromIndex, int toIndex);
    }
}
