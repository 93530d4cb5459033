/*
 * Builds the reader through an ActivityController instead of openReader, so that the test can
 * rotate it. After the qualifiers switch to landscape and the configuration change is applied, a
 * swipe must move to page index 1. Spread 1 must then show two page views touching edge to edge,
 * each drawn with its blue masthead.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadPager;

/** Turned to landscape, the reader shows the pages of a spread side by side and a swipe moves a whole spread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperSpreadsTest {
    @Test
    public void inLandscapeASpreadsPagesShowSideBySide() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            ActivityController<IssueReadingActivity> controller =
                    Robolectric.buildActivity(IssueReadingActivity.class, downloadFreeIssue(openEpaper())).setup();
            IssueReadingActivity reader = controller.get();
            await(() -> true);
            // The qualifiers are set before configurationChange, so that the activity meets the
            // landscape configuration when it handles the change.
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            SpreadPager pager = reader.findViewById(R.id.maggioReaderSpreadsPager);
            // Width greater than height confirms that the pager has been laid out in landscape
            // before the swipe.
            frames(reader, () -> pager.getWidth() > pager.getHeight());

            touch(reader, pager.getWidth() * 0.8f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f, 10);
            // Also waiting for the pager to stop makes sure the spread has settled before its
            // views' positions are read.
            frames(reader, () -> reader.mPagesFragment.getCurrentPage().getIndexInIssue() == 1 && !pager.isDraggingOrScrolling());

            // Pages 2 and 3 fill the two halves, each drawn from its image (its blue masthead).
            View root = reader.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Only shown PageViews of spread 1 count, so copies of the pages that are off screen
            // can't raise the count above 2.
            List<View> pages = find(pager, v -> v instanceof PageView && v.isShown()
                    && ((PageView) v).getPage().getSpread().getIndexInIssue() == 1);
            assertEquals(2, pages.size());
            // Equal right and left edges mean the two pages abut with no gap.
            assertEquals(pages.get(0).getRight(), pages.get(1).getLeft());
            // The whole window is redrawn on each frame until both mastheads are blue, since a
            // page image may load after the first draw.
            frames(reader, () -> {
                root.draw(new Canvas(screen));
                for (View page : pages) {
                    int[] at = new int[2];
                    page.getLocationInWindow(at);
                    // The sample is taken 4 px below each page's top centre, in window
                    // coordinates, which match the bitmap's pixels because it is drawn from the
                    // decor view.
                    int masthead = screen.getPixel(at[0] + page.getWidth() / 2, at[1] + 4);
                    // The same colour test as in the reading test: blue must exceed red by more
                    // than 0x30, or the wait goes on.
                    if ((masthead & 0xff) <= ((masthead >> 16) & 0xff) + 0x30) {
                        return false;
                    }
                }
                return true;
            });
        } finally {
            server.stop();
        }
    }
}
