/*
 * Runs in a tablet-sized portrait configuration with native graphics, so layout and visible
 * rectangles are real. The test opens the e-paper group and collects the TextViews of the shown
 * sliding tab bar. It checks there are six, and that each one is visible wholly inside the window
 * and at least one line high. It then touches the centre of the Arkisto title and waits frame by
 * frame until the pager is on page 1 and has stopped scrolling.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import contentserver.ContentServer;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

/** On a tablet the e-paper group's sliding tab bar shows each tab's title whole, and a tap on a title shows its tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1200dp-port-mdpi")
public class StartTabletTabBarTest {
    @Test
    public void theTabTitlesShowAndATapOnOneShowsItsTab() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            View window = library.getWindow().getDecorView();
            View bar = find(window, v -> v instanceof SlidingTabLayout && v.isShown()).get(0);
            List<View> titles = find(bar, v -> v instanceof TextView);
            assertEquals(6, titles.size());
            View archive = null;
            for (View view : titles) {
                TextView title = (TextView) view;
                Rect shown = new Rect();
                // A title that is clipped to less than one line, or that reaches past the window,
                // fails here; the message names the title and its rectangle.
                assertTrue(title.getText() + " " + shown, title.getGlobalVisibleRect(shown)
                        && new Rect(0, 0, window.getWidth(), window.getHeight()).contains(shown)
                        && shown.height() >= title.getLineHeight());
                // Keeps the last title reading Arkisto, which is tapped below.
                archive = "Arkisto".contentEquals(title.getText()) ? title : archive;
            }
            Rect shown = new Rect();
            archive.getGlobalVisibleRect(shown);
            // The gesture starts and ends at the same centre point, so it lands as a tap on that
            // title.
            touch(library, shown.exactCenterX(), shown.exactCenterY(), shown.exactCenterX(), shown.exactCenterY(), 1);
            ViewPager pager = (ViewPager) find(window, v -> v instanceof ViewPager && v.isShown()).get(0);
            // A scrollX equal to one page width means the pager has settled on page 1, not merely
            // selected it.
            frames(library, () -> pager.getCurrentItem() == 1 && pager.getScrollX() == pager.getWidth());
        } finally {
            server.stop();
        }
    }
}
