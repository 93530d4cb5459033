/*
 * Holds the callbacks a swiper uses to place ads among its pages: which indices are ads, how to
 * convert between the two numberings, and which views to show. Reloads, appearances and removals
 * are reported back so the policy can follow the swiper.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Decides where ad pages go among a swiper's pages. Swiper indices count the ad pages, origin
 * indices count only the data source's own pages.
 */
public interface AdViewDisplayPolicy {
    boolean isAdIndex(int index);

    View getAdViewForPage(int index, Context context);

    int getAdViewCount();

    /**
     * @return the origin index of the page at the swiper index.
     */
    int originIndex(int index);

    /**
     * @return the swiper index of the page at the origin index.
     */
    int swiperIndex(int index);

    /**
     * Called before the swiper reloads, with the data source's new page count.
     */
    void onWillReloadData(int numberOfPages);

    void onDidReloadData();

    /**
     * isFirstAppearance tells the first showing of a page apart from later ones.
     */
    void onPageAppeared(Swiper swiper, int index, boolean isForAd, boolean isFirstAppearance);

    void onPageDisappeared(Swiper swiper, int index, boolean isForAd);

    void onRemovedPage(View view, int index, boolean forAd);

    /**
     * True while the policy itself inserts or removes ad pages, so the page appearances that causes
     * are not reported.
     */
    boolean areAppearanceCallbacksDisabled();
}
