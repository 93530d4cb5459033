/*
 * Calls two non-public methods of the ads library by reflection. Each public call looks the method
 * up by name with getDeclaredMethod, makes it accessible, invokes it on the given object, and logs
 * and swallows any failure.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Log;

import java.lang.reflect.Method;

public class AdsPrivateApi {
    public static Method getInvalidateSlotAdFlightMethod() throws Exception {
        Method method = SlotAdFlight.class.getDeclaredMethod("invalidate");
        return method;
    }

    public static Method getIsDownloadingSlotAdsMethod() throws Exception {
        Method method = AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
        return method;
    }

    /**
     * Any exception, including a method that cannot be found, is only logged, so the caller never
     * sees a failure.
     */
    public static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        try {
            Method method = getInvalidateSlotAdFlightMethod();
            method.setAccessible(true);
            method.invoke(slotAdFlight);
        } catch (Exception exception) {
            Log.error(exception);
        }
    }

    /**
     * Returns false whenever the lookup or the call throws, so a failure looks the same as not
     * downloading.
     */
    public static boolean isDownloadingSlotAds(AdManager adManager) {
        boolean isDownloadingSlotAds = false;

        try {
            Method method = getIsDownloadingSlotAdsMethod();
            method.setAccessible(true);
            isDownloadingSlotAds = (boolean) method.invoke(adManager);
        } catch (Exception exception) {
            Log.error(exception);
        }

        return isDownloadingSlotAds;
    }
}
