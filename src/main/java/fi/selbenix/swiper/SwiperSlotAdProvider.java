/*
 * Works in two steps: nextFlight picks the ad, and viewForAdFlight turns it into a view.
 */
package fi.selbenix.swiper;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

/**
 * Supplies the ads that the swiper shows between its pages.
 */
public interface SwiperSlotAdProvider {
    /**
     * @return the next ad for the swiper's slot, or null when there is none.
     */
    SlotAdFlight nextFlight();

    AdView viewForAdFlight(SlotAdFlight flight);
}
