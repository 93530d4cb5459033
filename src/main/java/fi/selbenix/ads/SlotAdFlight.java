/*
 * Pairs an ad with the slot it was chosen for and a callback to run when that pairing is
 * invalidated. After setUsedInAdView marks the pairing as used in an ad view, invalidate does
 * nothing; before that, each call runs the callback.
 */
package fi.selbenix.ads;

public class SlotAdFlight {
    public final Ad mAd;
    public final String mSlotName;
    public final Runnable mInvalidateCallback;
    public boolean mUsedInAdView;

    public SlotAdFlight(Ad ad, String slotName, Runnable invalidateCallback) {
        mAd = ad;
        mSlotName = slotName;
        mInvalidateCallback = invalidateCallback;
    }

    public void setUsedInAdView() {
        mUsedInAdView = true;
    }

    public Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    public void invalidate() {
        if (mUsedInAdView) {
            return;
        }

        mInvalidateCallback.run();
    }
}
