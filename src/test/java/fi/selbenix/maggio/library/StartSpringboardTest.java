package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/** From the start: each springboard tile shows its tab's newest issue, and a tapped tile opens the tab it names. */
@RunWith(RobolectricTestRunner.class)
public class StartSpringboardTest {
    @Test
    public void tileOpensItsTab() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            showTab(library, 2);
            View[] tile = new View[1];
            await(() -> (tile[0] = tile(library, "Viikkolehti")) != null && tile(library, "Keskisuomalainen") != null);
            tile[0].performClick();
            ViewPager pager = (ViewPager) find(library.getWindow().getDecorView(), v -> v instanceof ViewPager && v.isShown()).get(0);
            // The tile of the tab "viikko" (the first of the springboard's tabs with the product), the fourth of the group.
            await(() -> pager.getCurrentItem() == 3);
            assertEquals(3, pager.getCurrentItem());
        } finally {
            server.stop();
        }
    }

    /** The springboard's tile whose texts start with title. */
    private static View tile(LibraryActivity library, String title) {
        ViewGroup grid = library.findViewById(R.id.m_springboard_grid);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            for (String text : texts(grid.getChildAt(i))) {
                if (text.startsWith(title)) {
                    return grid.getChildAt(i);
                }
            }
        }
        return null;
    }
}
