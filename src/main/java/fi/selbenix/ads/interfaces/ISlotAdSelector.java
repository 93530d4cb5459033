/*
 * The ad list says what to download, and enableAd follows once an ad's files are present. getAd
 * picks per slot, and adDidDisplay or adDidNotDisplay reports the outcome. getState and setState
 * save and restore the selector's state as JSON.
 */
package fi.selbenix.ads.interfaces;

/**
 * Chooses the ad for a slot. Ads, states and ad lists travel as JSON strings.
 */
public interface ISlotAdSelector {
    /**
     * Frees the selector; it must not be used afterwards.
     */
    void release();

    /**
     * Makes the ad selectable once its files are present.
     */
    void enableAd(String adID);

    /**
     * @return the selected ad for the slot as JSON, or null when there is none.
     */
    String getAd(String slotName);

    /**
     * @return the JSON array of ads to download, each with "id", "url" and optional "byteSize".
     */
    String getAdList();

    String getState();

    void setState(String adsState);

    void adDidDisplay(String adID, String slotName);

    void adDidNotDisplay(String adID, String slotName);
}
