/*
 * Final-field pair of a spread position and an ad flight. It is built by
 * SlotAdProcessor.createSlotInfos and handed to the issue view model through addSlotInfos;
 * toString shows both values for logging.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad to show in front of the spread at spreadIndex of the issue's own spread list.
 */
public class SlotAdInfo {
    public final int mSpreadIndex;
    public final SlotAdFlight mSlotAdFlight;

    public SlotAdInfo(int spreadIndex, SlotAdFlight slotAdFlight) {
        mSpreadIndex = spreadIndex;
        mSlotAdFlight = slotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    @Override
    public String toString() {
        return "SlotAdInfo{spreadIndex=" + mSpreadIndex + ", slotAdFlight=" + mSlotAdFlight + "}";
    }
}
