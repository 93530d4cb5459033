/*
 * Builds and wires the swiper stack. An ad view policy uses this controller as its ad provider, an
 * AdDisplayingDataSource wraps the caller's data source and delegate, and a SwiperView uses that
 * wrapper as both its data source and its delegate. Ads appear only after configureSlotAds
 * supplies a manager and a slot name.
 */
package fi.selbenix.swiper;

import android.content.Context;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

public class SwiperViewController implements SwiperSlotAdProvider {

    public final Context mContext;
    public final AdDisplayingDataSource mAdDisplayingDataSource;
    public final SwiperView mSwiperView;
    public String mSlotName;
    public AdManager mAdManager;

    public SwiperViewController(Context context, Swiper.DataSource originDataSource, Swiper.Delegate originDelegate) {
        this.mContext = context;
        SwiperSlotAdViewPolicy adViewPolicy = new SwiperSlotAdViewPolicy(this);
        mAdDisplayingDataSource = new AdDisplayingDataSource(adViewPolicy);
        // The origin data source is attached before the SwiperView is built, because installing
        // the adapter can make the pager ask the wrapper for its page count.
        mAdDisplayingDataSource.setOriginDataSource(originDataSource);
        mAdDisplayingDataSource.setOriginDelegate(originDelegate);
        mSwiperView = new SwiperView(context, mAdDisplayingDataSource, mAdDisplayingDataSource);
        // The wrapper forwards its Swiper calls to the view, so this link must exist before
        // callers use getSwiper.
        mAdDisplayingDataSource.setSwiper(mSwiperView);
    }

    public void configureSlotAds(AdManager manager, String slotName) {
        this.mAdManager = manager;
        this.mSlotName = slotName;
    }

    @Override
    public SlotAdFlight nextFlight() {
        if (mAdManager != null && mSlotName != null) {
            return mAdManager.nextFlightForSlot(mSlotName);
        }

        // Without a manager and a slot name no flight is returned, and the policy inserts no ads.
        return null;
    }

    @Override
    public AdView viewForAdFlight(SlotAdFlight flight) {
        AdView adView = new AdView(mContext);
        adView.setBackgroundColor(0xff000000);
        adView.configure(flight, null);
        return adView;
    }

    public Swiper getSwiper() {
        // Callers get the wrapper rather than the view, so they work in origin indices and the ad
        // pages stay hidden from them.
        return mAdDisplayingDataSource;
    }

    public SwiperView getSwiperView() {
        return mSwiperView;
    }

    public void setSwipeEnabled(boolean enabled){
        mSwiperView.setSwipeEnabled(enabled);
    }
}
