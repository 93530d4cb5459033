/*
 * Interleaves ad pages chosen by an AdViewDisplayPolicy with the pages of an origin data source,
 * and translates indices in both directions. Callers use its Swiper methods with origin indices.
 * It maps these to combined positions through the policy's swiperIndex before forwarding them to
 * mSwiper. The swiper in turn uses it as data source and delegate with combined positions, which
 * it maps back with originIndex before calling the origin data source or delegate, while the
 * policy answers for ad positions. It also listens to the origin data source and passes change
 * notices on to its own listener. setOriginDataSource, setOriginDelegate and setSwiper must all be
 * called before pages are requested or callbacks arrive.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

public class AdDisplayingDataSource implements Swiper, Swiper.DataSource, Swiper.Delegate,
        Swiper.DataSource.Listener {

    public final AdViewDisplayPolicy mAdViewPolicy;
    public Swiper.DataSource mOriginDataSource;
    public Swiper.DataSource.Listener mDataSourceListener;
    public Swiper mSwiper;
    public Swiper.Delegate mOriginDelegate;
    /**
     * Origin index of the last content page that appeared or was requested, and the value
     * getCurrentPageIndex reports, so while an ad is showing callers still see the last content
     * page.
     */
    public int mLastNonAdPageIndex;
    public boolean mIsFirstAppearance;

    public AdDisplayingDataSource(AdViewDisplayPolicy mAdViewPolicy) {
        this.mAdViewPolicy = mAdViewPolicy;
    }

    @Override
    public View getContentForPage(int index, Context context) {
        if (mAdViewPolicy.isAdIndex(index)) {
            return mAdViewPolicy.getAdViewForPage(index, context);
        } else {
            return mOriginDataSource.getContentForPage(mAdViewPolicy.originIndex(index), context);
        }
    }

    @Override
    public void setListener(DataSource.Listener listener) {
        this.mDataSourceListener = listener;
    }

    @Override
    public int getPageCount() {
        // Example: 5 origin pages and 2 placed ads give 7 swiper pages.
        return mOriginDataSource.getPageCount() + mAdViewPolicy.getAdViewCount();
    }

    public void setOriginDataSource(Swiper.DataSource mOriginDataSource) {
        this.mOriginDataSource = mOriginDataSource;
        // Registering as the origin's listener routes its change notices through onDataChanged to
        // the swiper's listener.
        mOriginDataSource.setListener(this);
    }

    @Override
    public void onDataChanged() {
        if (mDataSourceListener != null) {
            mDataSourceListener.onDataChanged();
        }
    }

    @Override
    public void reloadData() {
        mLastNonAdPageIndex = 0;
        // The policy prunes or rekeys its ads from the origin page count before the swiper
        // reloads, because the reload reads getPageCount and getContentForPage, which depend on
        // the policy's ad set.
        mAdViewPolicy.onWillReloadData(mOriginDataSource.getPageCount());
        mSwiper.reloadData();
        mAdViewPolicy.onDidReloadData();
    }

    @Override
    public void insertPage(int index) {
        // Converts an origin index into the combined position it lands on, stepping past the ads
        // at or before it.
        index = mAdViewPolicy.swiperIndex(index);
        mSwiper.insertPage(index);
    }

    @Override
    public int getCurrentPageIndex() {
        return mLastNonAdPageIndex;
    }

    @Override
    public void removePage(int index) {
        index = mAdViewPolicy.swiperIndex(index);
        mSwiper.removePage(index);
    }

    @Override
    public void setCurrentPageIndex(int index, boolean animated) {
        int swiperIndex = mAdViewPolicy.swiperIndex(index);
        // Stores the origin index, not the swiper position, so getCurrentPageIndex stays in origin
        // terms.
        mLastNonAdPageIndex = index;
        mSwiper.setCurrentPageIndex(swiperIndex, animated);
    }

    public void setOriginDelegate(Swiper.Delegate originDelegate) {
        this.mOriginDelegate = originDelegate;
    }

    public void setSwiper(Swiper swiper) {
        this.mSwiper = swiper;
    }

    public View getSwiperView() {
        if (mSwiper instanceof View) {
            return (View) mSwiper;
        } else {
            return null;
        }
    }

    @Override
    public void onPageDidDisappear(int index) {
        // The policy disables these callbacks while it inserts or removes ad pages itself, so the
        // resulting shifts of the current page are not reported as navigation.
        if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }
        boolean isAdIndex = mAdViewPolicy.isAdIndex(index);
        if (!isAdIndex) {
            mOriginDelegate.onPageDidDisappear(mAdViewPolicy.originIndex(index));
        }
        if (mSwiper != null) {
            mAdViewPolicy.onPageDisappeared(mSwiper, index, isAdIndex);
        }
    }

    @Override
    public void onPageDidAppear(int index) {
        if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }
        boolean isAdIndex = mAdViewPolicy.isAdIndex(index);
        // The flag is read before it is cleared, so the policy receives the value it had before
        // this callback.
        boolean isFirstAppearance = mIsFirstAppearance;
        mIsFirstAppearance = false;
        if (!isAdIndex) {
            // Only content pages update the current index; an ad leaves it at the last content
            // page.
            mLastNonAdPageIndex = mAdViewPolicy.originIndex(index);
            mOriginDelegate.onPageDidAppear(mLastNonAdPageIndex);
        }
        if (mSwiper != null) {
            mAdViewPolicy.onPageAppeared(mSwiper, index, isAdIndex, isFirstAppearance);
        }
    }

    @Override
    public void onPan(float offset, int fromIndex, int toIndex) {
        // An ad at either end of the pan is passed to the origin delegate as -1, and a pan between
        // two ads never reaches it.
        fromIndex = (mAdViewPolicy.isAdIndex(fromIndex)) ? -1 :
                mAdViewPolicy.originIndex(fromIndex);
        toIndex = (mAdViewPolicy.isAdIndex(toIndex)) ? -1 :
                mAdViewPolicy.originIndex(toIndex);
        if (fromIndex == -1 && toIndex == -1) {
            // Both pages are ads.
            return;
        }
        mOriginDelegate.onPan(offset, fromIndex, toIndex);
    }

    @Override
    public void onDidRemovePage(View view, int index) {
        boolean isAdIndex = mAdViewPolicy.isAdIndex(index);
        if (!isAdIndex) {
            // The origin data source hears only of its own pages, in origin indices, while the
            // policy is told of every removed page.
            mOriginDataSource.onDidRemovePage(view, mAdViewPolicy.originIndex(index));
        }
        mAdViewPolicy.onRemovedPage(view, index, isAdIndex);
    }
}
