/*
 * Keeps a map from swiper position to AdView and answers AdDisplayingDataSource's questions about
 * which positions are ads. After every change it rebuilds its SwiperIndexMangler from the map's
 * keys so the two agree. When a page appears and no ads are placed, it asks the provider for a
 * flight and inserts up to two ad pages around that page; once ads exist, each appearance removes
 * the ones not next to the current page. Its own page inserts and removals set mIsModifyingViews,
 * which silences appearance callbacks for the resulting shifts. Before a reload it drops ads that
 * would fall past the end, or keeps only the visible ad at position 0.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SwiperSlotAdViewPolicy implements AdViewDisplayPolicy {

    public SwiperSlotAdProvider mSlotAdProvider;
    public HashMap<Integer, AdView> mAdViews;
    public SwiperIndexMangler mIndexMangler;
    /**
     * Ad whose page most recently appeared; any page disappearing clears it.
     */
    public AdView mVisibleAddView;
    public boolean mIsModifyingViews;

    public SwiperSlotAdViewPolicy(SwiperSlotAdProvider adProvider) {
        this.mIndexMangler = new SwiperIndexMangler(new HashSet<>());
        this.mAdViews = new HashMap<>();
        this.mSlotAdProvider = adProvider;
    }

    private void updateIndexMangler() {
        mIndexMangler = new SwiperIndexMangler(mAdViews.keySet());
    }

    @Override
    public void onPageAppeared(Swiper swiper, int index, boolean isForAd, boolean isFirstAppearance) {
        if (isForAd) {
            mVisibleAddView = mAdViews.get(index);
            mVisibleAddView.didAppear();
        }

        boolean hasInsertedAds = mAdViews.size() > 0;
        // The first appearance never inserts ads, and later appearances insert only when none are
        // placed.
        if (!isFirstAppearance && !hasInsertedAds) {
            SlotAdFlight nextFlight = mSlotAdProvider.nextFlight();
            if (nextFlight != null) {
                mIsModifyingViews = true;
                insertAdViewsToSwiper(swiper, nextFlight, index);
                mIsModifyingViews = false;
            }
        } else if (hasInsertedAds) {
            mIsModifyingViews = true;
            deleteAdViewsNotAdjacentToCurrentPageFromSwiper(swiper);
            mIsModifyingViews = false;
        }
    }

    @Override
    public void onPageDisappeared(Swiper swiper, int index, boolean isForAd) {
        mVisibleAddView = null;

        if (isForAd) {
            AdView view = mAdViews.get(index);
            view.didDisappear();
        }
    }

    @Override
    public void onWillReloadData(int numberOfPages) {
        if (mVisibleAddView == null) {
            int i = numberOfPages - 1;

            // Ascending order matters: i is the last swiper index that the pages and the kept ads
            // fill, and each ad kept inside that range extends it by one. Example: 4 pages and ads
            // at {1, 3, 9}: i starts at 3, becomes 4 after 1 and 5 after 3, and 9 is dropped.
            ArrayList<Integer> adPages = new ArrayList<>(mAdViews.keySet());
            Collections.sort(adPages);

            for (Integer index : adPages) {
                if (index > i) {
                    AdView view = mAdViews.get(index);
                    view.invalidate();
                    mAdViews.remove(index);// remove entry
                } else {
                    ++i;
                }
            }
        } else {
            for (AdView view : mAdViews.values()) {
                if (view != mVisibleAddView) {
                    view.invalidate();
                }
            }

            // Only the visible ad survives the reload, placed as the first page.
            mAdViews.clear();
            mAdViews.put(0, mVisibleAddView);
        }

        updateIndexMangler();
    }

    @Override
    public int originIndex(int index) {
        return mIndexMangler.originIndex(index);
    }

    @Override
    public int swiperIndex(int index) {
        return mIndexMangler.swiperIndex(index);
    }

    @Override
    public void onDidReloadData() {
    }

    @Override
    public void onRemovedPage(View view, int index, boolean forAd) {
    }

    @Override
    public boolean isAdIndex(int index) {
        List<Integer> indexes = mIndexMangler.getSortedIndexes();

        // A mismatch means the map changed without updateIndexMangler being called.
        if (indexes.size() != mAdViews.size()) {
            throw new IllegalStateException(
                    "indexes size: " + indexes.size() + " adviews size :" + mAdViews.size());
        }

        return mIndexMangler.isOverridden(index);
    }

    @Override
    public View getAdViewForPage(int index, Context context) {
        return mAdViews.get(index);
    }

    @Override
    public int getAdViewCount() {
        return mAdViews.size();
    }

    @Override
    public boolean areAppearanceCallbacksDisabled() {
        return mIsModifyingViews;
    }

    private void insertAdViewsToSwiper(Swiper swiper, SlotAdFlight adFlight, int index) {
        AdView informationPane = null;
        AdView productAd = null;

        int lastIndex = swiper.getPageCount() - 1;

        // No product ad goes before the first page and no pane after the last; the product ad
        // takes the page's position and pushes the page one later.
        if (index != 0) {
            productAd = mSlotAdProvider.viewForAdFlight(adFlight);
        }

        if (index != lastIndex) {
            informationPane = mSlotAdProvider.viewForAdFlight(adFlight);
        }

        // Each ad is put in the map and the mangler rebuilt before the swiper insert, so the
        // counts and index lookups the swiper makes during the insert already include the new ad.
        if (productAd != null) {
            mAdViews.put(index, productAd);
            updateIndexMangler();
            swiper.insertPage(index);
        }

        if (informationPane != null) {
            // Example: a page appearing at 3 of 6 gets the product ad at 3 and moves to 4, and the
            // pane goes to 5.
            int informationPaneIndex = productAd != null ? index + 2 : index + 1;
            mAdViews.put(informationPaneIndex, informationPane);
            updateIndexMangler();
            swiper.insertPage(informationPaneIndex);
        }
    }

    private void deleteAdViewsNotAdjacentToCurrentPageFromSwiper(Swiper swiper) {
        int currentPageIndex = swiper.getCurrentPageIndex();
        // Descending order means removing an ad never shifts the ads still to be visited; only the
        // current page index needs adjusting.
        List<Integer> sortedIndexes = mIndexMangler.getReverseSortedIndexes();

        for (Integer index : sortedIndexes) {
            if (index != (currentPageIndex - 1) &&
                    index != (currentPageIndex + 1) &&
                    index != currentPageIndex) {

                removeAdPage(swiper, index);
                // An ad removed below the current page moves it down one. Example: current 6 with
                // ads {1, 7}: 7 is adjacent and kept, and 1 is removed, so current becomes 5.
                currentPageIndex = currentPageIndex < index ? currentPageIndex : (currentPageIndex - 1);
            }
        }
    }

    private void removeAdPage(Swiper swiper, Integer index) {
        AdView adView = mAdViews.get(index);
        adView.dispose();

        mAdViews.remove(index);
        updateIndexMangler();

        // Higher ads are rekeyed before the swiper removal so the map matches the positions the
        // swiper will have.
        if (index > 0) {
            decrementIndexForAllAdViewsGreaterThan(index);
        }

        swiper.removePage(index);
    }

    private void decrementIndexForAllAdViewsGreaterThan(Integer originIndex) {
        // The list is a view of the mangler in place before the loop, so the manglers rebuilt
        // inside it do not change it. Ascending order frees each target key first: with {3, 4}, 3
        // moves to 2 before 4 moves to 3.
        List<Integer> sortedIndexes = mIndexMangler.getSortedIndexes();

        for (Integer index : sortedIndexes) {
            if (index > originIndex) {
                AdView adView = mAdViews.get(index);
                mAdViews.remove(index);
                mAdViews.put(index - 1, adView);
                updateIndexMangler();
            }
        }
    }

}
