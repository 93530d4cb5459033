/*
 * Decides where slot ads go between an issue's spreads and hands the list to the issue view model.
 * processAdSlot either builds the list at once or, while ads are still downloading, waits for the
 * ad manager's all-downloaded event. In that case it unregisters its listener and then builds the
 * list. Either way, addSlotInfos runs before the listener is called, once.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.reader.model.SlotAdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Places slot ads of the issue's ad slot between its spreads. Main thread only.
 */
public class SlotAdProcessor {

    public interface Listener {
        void slotAdProcessingCompleted();
    }

    /**
     * Waits for the slot ads still downloading, then inserts the ads and calls the listener.
     */
    public static void processAdSlot(final AdManager adManager, final IssueViewModel issue, final Listener listener) {
        Assertions.assertMainThread();
        if (!AdsPrivateApi.isDownloadingSlotAds(adManager)) {
            issue.addSlotInfos(createSlotInfos(adManager, issue));
            listener.slotAdProcessingCompleted();
            return;
        }
        adManager.addSlotListener(new AdManager.SlotListener() {
            // Single arrivals are ignored; the list is built only once every ad is in.
            @Override
            public void onAdAvailable(SlotAdFlight slotAdFlight, String presenterId) {
            }

            @Override
            public void onAllAdsDownloaded() {
                // Unregistering first keeps a later all-downloaded event from adding the slot ads
                // a second time.
                adManager.removeSlotListener(this);
                issue.addSlotInfos(createSlotInfos(adManager, issue));
                listener.slotAdProcessingCompleted();
            }
        });
    }

    /**
     * Asks the slot for one ad per place between two spreads, in order, until it has none left. No
     * ad goes before the first spread, after the last one, or after a spread whose last page
     * forbids ads after it. The spread indexes refer to the issue's spreads without ads.
     */
    public static List<SlotAdInfo> createSlotInfos(AdManager adManager, IssueViewModel issue) {
        List<SlotAdInfo> slotInfos = new ArrayList<>();
        String slotName = issue.getAdSlotName();
        if (slotName == null) {
            return slotInfos;
        }
        // With fewer than two spreads the loop does not run. Example: five spreads, spread 1
        // forbidding ads after it, and three flights; index 1 gets a flight, 2 is skipped, and 3
        // and 4 get the other two.
        for (int spreadIndex = 1; spreadIndex < issue.spreadCount(); spreadIndex++) {
            if (issue.getSpread(spreadIndex - 1).noAdsAfter()) {
                continue;
            }
            // A skipped place asks for no flight, so forbidden places do not use up ads.
            SlotAdFlight flight = adManager.nextFlightForSlot(slotName);
            if (flight == null) {
                // The first null flight ends the search, so later places get none.
                break;
            }
            slotInfos.add(new SlotAdInfo(spreadIndex, flight));
        }
        return slotInfos;
    }
}
