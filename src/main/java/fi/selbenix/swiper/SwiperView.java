/*
 * Hosts a SwiperViewPager that fills the layout and drives it through a SwiperPagerAdapter built
 * from the given data source and delegate, with the adapter also acting as the pager's page change
 * listener. Its Swiper methods take pager positions, and insertPage and removePage keep the same
 * page on screen by moving the pager's current item along with the shift.
 */
package fi.selbenix.swiper;

import android.content.Context;

import androidx.appcompat.widget.LinearLayoutCompat;

import fi.selbenix.common.Log;

public class SwiperView extends LinearLayoutCompat implements Swiper {

    public final Swiper.DataSource mDataSource;
    public final SwiperViewPager mViewPager;
    public final SwiperPagerAdapter mPagerAdapter;

    public SwiperView(Context context) {
        super(context);
        // Only the constructor that takes a data source and a delegate builds a working view; this
        // one always throws.
        throw new IllegalAccessError("Do not use this constructor");
    }

    public SwiperView(Context context, Swiper.DataSource dataSource, Swiper.Delegate delegate) {
        super(context);

        mDataSource = dataSource;

        mPagerAdapter = new SwiperPagerAdapter(dataSource, delegate);

        mViewPager = new SwiperViewPager(context);
        mViewPager.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.MATCH_PARENT
        ));
        mViewPager.addOnPageChangeListener(mPagerAdapter);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps one page loaded on each side of the current page.
        mViewPager.setOffscreenPageLimit(1);
        addView(mViewPager);
    }

    @Override
    public void reloadData() {
        Log.debug("reloadData");
        mPagerAdapter.reloadData();
    }


    @Override
    public void insertPage(int index) {
        Log.debug("insertPage: "+index);
        int currentIndex = mViewPager.getCurrentItem();
        mPagerAdapter.insertPage(index);
        // Example: while showing 3, an insert at 2 moves the shown page to 4, so the pager jumps
        // there without animation.
        if (index <= currentIndex) {
            mViewPager.setCurrentItem(currentIndex + 1, false);
        }
    }

    @Override
    public int getCurrentPageIndex() {
        // An empty data source gives -1 instead of the pager's current item.
        if (mDataSource.getPageCount() > 0) {
            return mViewPager.getCurrentItem();
        } else {
            return -1;
        }
    }

    @Override
    public void removePage(int index) {
        Log.debug("removePage: "+index);
        int currentIndex = mViewPager.getCurrentItem();
        mPagerAdapter.removePage(index);
        // Removing the current page itself leaves the pager at the same position, which the next
        // page now fills if there is one.
        if (index < currentIndex) {
            mViewPager.setCurrentItem(currentIndex-1, false);
        }

    }

    @Override
    public void setCurrentPageIndex(int index, boolean animated) {
        Log.debug("setCurrentPageIndex: "+index+", "+animated);
        mViewPager.setCurrentItem(index, animated);
    }

    @Override
    public int getPageCount() {
        return mDataSource.getPageCount();
    }

    public void setSwipeEnabled(boolean enabled) {
            mViewPager.setSwipeEnabled(enabled);
    }
}
