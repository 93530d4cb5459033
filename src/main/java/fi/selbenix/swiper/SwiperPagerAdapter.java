/*
 * Adapts a Swiper.DataSource to a ViewPager and turns the pager's primary item changes into page
 * appear and disappear calls on a Swiper.Delegate. Each instantiated page is tracked as an Item
 * that holds its view and its current position. insertPage, removePage and reloadData rewrite
 * those positions, and notifyDataSetChanged then lets the pager read them back through
 * getItemPosition, moving pages or destroying the ones marked POSITION_NONE. The adapter also
 * registers as the data source's listener, so data changes trigger the same refresh.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Log;

import java.util.HashSet;
import java.util.Set;

public class SwiperPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, Swiper.DataSource.Listener {

    public static class Item {
        public View view;
        /**
         * Current position of the page, or POSITION_NONE once the page is no longer valid;
         * getItemPosition reports it to the pager.
         */
        public int index;

        private Item() {
        }

        @NonNull
        @Override
        public String toString() {
            return "Item{" +
                    "view=" + view +
                    ", index=" + index +
                    '}';
        }
    }

    /**
     * Item does not override equals or hashCode, so the set holds items by identity, and changing
     * an item's index does not disturb its entry.
     */
    public final Set<Item> mItems = new HashSet<>();
    public final Swiper.DataSource mDataSource;
    public final Swiper.Delegate mDelegate;
    /**
     * Position last given to setPrimaryItem; -1 means no page has been primary yet.
     */
    public int mCurrentPageIndex = -1;
    /**
     * True while insertPage or removePage refreshes the pager, so setPrimaryItem does not report
     * the resulting position change as a new page appearing.
     */
    public boolean mIsInsertingOrRemovingPages = false;

    public SwiperPagerAdapter(Swiper.DataSource dataSource, Swiper.Delegate delegate) {
        this.mDataSource = dataSource;
        this.mDelegate = delegate;
        mDataSource.setListener(this);
    }

    @Override
    public int getCount() {
        Log.verbose("");
        return mDataSource.getPageCount();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Context context = container.getContext();
        View view = mDataSource.getContentForPage(position, context);
        container.addView(view);
        Item item = new Item();
        item.view = view;
        item.index = position;
        mItems.add(item);
        Log.debug("instantiateItem: " + item);
        return item;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object object) {
        if (!(object instanceof Item)) {
            return;
        }

        Item item = (Item) object;

        container.removeView(item.view);

        Log.debug("destroyItem: "+item);
        mDataSource.onDidRemovePage(item.view, position);
        mItems.remove(item);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view,
                                    @NonNull Object object) {
        if (!(object instanceof Item)) {
            throw new IllegalStateException();
        }

        Item item = (Item) object;

        Log.verbose("view = " + view + ", item = " + item);
        // An item marked POSITION_NONE is never matched to a view.
        return (view == item.view) && (item.index != PagerAdapter.POSITION_NONE);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (!(object instanceof Item)) {
            throw new IllegalStateException();
        }

        Item item = (Item) object;

        Log.debug("object: "+item);
        return item.index;
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Reports a pan from position toward the next page, with the offset as the fraction of the
        // page scrolled.
        mDelegate.onPan(positionOffset, position, position+1);
    }

    private void postOnPageDidAppear(int pageIndex) {
        // With no pages there is nothing to appear, so the delegate is not called.
        if (getCount() > 0) {
            mDelegate.onPageDidAppear(pageIndex);
        }
    }

    private void postOnPageDidDisappear(int pageIndex) {
        mDelegate.onPageDidDisappear(pageIndex);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    public void reloadData() {
        // Mark all loaded items as invalid
        for (Item item : mItems) {
            // POSITION_NONE makes the pager destroy every loaded page on the next refresh and ask
            // for fresh content.
            item.index = PagerAdapter.POSITION_NONE;
        }

        if (mCurrentPageIndex >= 0) {
            // The current page is reported as disappearing before the refresh and appearing after
            // it, so the delegate sees the reload as leaving the page and entering it again.
            postOnPageDidDisappear(mCurrentPageIndex);
        }
        notifyDataSetChanged();

        if (mCurrentPageIndex >= 0) {
            postOnPageDidAppear(mCurrentPageIndex);
        }
    }

    public void insertPage(int index) {
        // Update all items which are affected.
        for (Item item : mItems) {
            Log.debug("insertPage before: "+item);
            // Items at or after the insertion point shift up. Example: items at 0, 1, 2 with an
            // insert at 1 become 0, 2, 3.
            if (item.index >= index) {
                ++item.index;
            }
            Log.debug("insertPage after: "+item);
        }

        mIsInsertingOrRemovingPages = true;
        notifyDataSetChanged();
        mIsInsertingOrRemovingPages = false;
    }

    public void removePage(int index) {
        // Update all items which are affected.
        for (Item item : mItems) {
            Log.debug("removePage before: "+item);
            // Example: removing 1 from items at 0, 1, 2 gives 0, POSITION_NONE, 1.
            if (item.index == index) {
                item.index = PagerAdapter.POSITION_NONE;
            } else if (item.index > index) {
                --item.index;
            }
            Log.debug("removePage after: "+item);
        }

        boolean isRemovingCurrent = (index == mCurrentPageIndex);
        mIsInsertingOrRemovingPages = true;
        if (isRemovingCurrent) {
            postOnPageDidDisappear(mCurrentPageIndex);
        }
        notifyDataSetChanged();
        if (isRemovingCurrent) {
            // mCurrentPageIndex is read again after the refresh, so if setPrimaryItem stored a new
            // position in the meantime, that page is the one reported as appearing.
            postOnPageDidAppear(mCurrentPageIndex);
        }
        mIsInsertingOrRemovingPages = false;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        int previousPageIndex = mCurrentPageIndex;
        mCurrentPageIndex = position;
        Log.debug("setPrimaryItem: " + position);
        // Repeated calls with the same position are ignored, so each change of page yields one
        // disappear followed by one appear.
        if (!mIsInsertingOrRemovingPages && previousPageIndex != position) {
            if (previousPageIndex >= 0) {
                postOnPageDidDisappear(previousPageIndex);
            }
            postOnPageDidAppear(position);
        }
    }


}
