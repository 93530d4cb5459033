/*
 * Implements ISlotAdSelector with no behavior: each method does nothing or returns null. All of
 * them except release and getAd log that no slot ad selector has been injected.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.common.Log;

public class PreInitSlotAdSelector implements ISlotAdSelector {

    @Override
    public void release() {
    }

    @Override
    public void adDidDisplay(String adID, String slotName) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void adDidNotDisplay(String adID, String slotName) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void enableAd(String adID) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public String getAd(String slotName) {
        return null;
    }

    @Override
    public String getAdList() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    @Override
    public String getState() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    @Override
    public void setState(String adsState) {
        Log.warn("Slot ad selector has not been injected.");
    }
}
