/*
 * Callers ask for the next flight of a named slot and may register slot listeners. The three
 * deprecated pageViewDidOccur overloads differ only in how many identifiers they carry.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;

/**
 * Ads chosen for named slots by the slot ad selector.
 */
public interface SlotAds {
    /**
     * @return the flight of the next ad for the slot, or null when no ad is available.
     */
    SlotAdFlight nextFlightForSlot(String slotName);

    @Deprecated
    void pageViewDidOccur();

    @Deprecated
    void pageViewDidOccur(String pageIdentifier);

    @Deprecated
    void pageViewDidOccur(String pageIdentifier, String sectionIdentifier);

    void addSlotListener(AdManager.SlotListener listener);

    void removeSlotListener(AdManager.SlotListener listener);
}
