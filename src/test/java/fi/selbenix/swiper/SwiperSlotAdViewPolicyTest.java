/*
 * Checks under Robolectric how ad slots are woven into the swiper's positions. SwiperIndexMangler
 * maps item indexes past its slot indexes and back again. SwiperSlotAdViewPolicy keeps that
 * mapping for the ad views it holds, and on reload drops the views past the new end.
 */
package fi.selbenix.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.selbenix.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwiperSlotAdViewPolicyTest {

    @Test
    public void manglerShiftsIndicesPastAdSlots() {
        SwiperIndexMangler mangler = new SwiperIndexMangler(Arrays.asList(5, 2));
        // Asking for the slots from the last down leaves the mangler's own order as it was.
        assertEquals(Arrays.asList(5, 2), mangler.getReverseSortedIndexes());
        assertTrue(mangler.isOverridden(2));
        assertFalse(mangler.isOverridden(3));
        // The items fill the positions that slots 2 and 5 leave free: item 2 lands on 3 because
        // slot 2 lies before it, and item 4 lands on 6, past both slots; originIndex undoes each
        // of these.
        int[] origin = {0, 1, 3, 4, 6, 7};
        for (int i = 0; i < origin.length; i++) {
            assertEquals(origin[i], mangler.swiperIndex(i));
            assertEquals(i, mangler.originIndex(origin[i]));
        }
    }

    @Test
    public void reloadDropsAdsPastTheNewEnd() {
        SwiperSlotAdViewPolicy policy = new SwiperSlotAdViewPolicy(null);
        policy.mAdViews.put(1, new AdView(RuntimeEnvironment.getApplication()));
        policy.mAdViews.put(9, new AdView(RuntimeEnvironment.getApplication()));

        policy.onWillReloadData(3);

        assertEquals(1, policy.getAdViewCount());
        assertTrue(policy.isAdIndex(1));
        // With only the slot at 1 left, position 2 holds item 1 and item 2 sits at position 3.
        assertEquals(1, policy.originIndex(2));
        assertEquals(3, policy.swiperIndex(2));
    }
}
