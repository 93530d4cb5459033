/*
 * Parses one spread-layout issue and checks three things: how its pages pair into spreads, where
 * each page of a spread is framed on screen, and the size of a lone page's thumbnail. parse sets a
 * 1080x1920 display environment and builds five 600x800 pages in four articles. p4 carries a
 * richie_ad object, and article a4 asks for a right-hand start. frameForPage is given the size of
 * the whole spread, so a two-page spread spans two screen widths.
 */
package fi.selbenix.maggio.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A spread-layout issue of 600x800 pages on a 1080x1920 screen: a lead page, a two-page article,
 * an ad page and an article that starts on the right.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpreadLayoutTest {

    /**
     * objects is raw XML placed inside the page's vertical orientation.
     */
    private static String page(String guid, String objects) {
        return "<page><guid>" + guid + "</guid><verticalpage width=\"600\" height=\"800\">"
                + "<ppreview>file://" + guid + ".jpg</ppreview>" + objects + "</verticalpage></page>";
    }

    private Issue parse() throws Exception {
        Issue.configure(new DisplayEnvironment(1080, 1920, 1920, 1080, 256L * 1024 * 1024, 160));
        // An object holding a richie_ad tag makes its page an ad page with the ID ad1.
        String ad = "<objects_positioned><object><richie_ad tag=\"ad1\" url=\"https://ads.example/ad1.zip\" size=\"10\"/></object></objects_positioned>";
        // use_spreads is on. The spread_layout right element on article a4 makes p5 start a spread
        // on the right.
        String xml = "<issue guid=\"g1\" use_spreads=\"1\" maximum_zoom_factor=\"3\" metadata_version=\"1\" package_version=\"1\""
                + " display_type=\"m2015\" product_name=\"Paper\"><prerenderportraitsize_unzoomed/><items>"
                + "<item><id>a1</id>" + page("p1", "") + "</item>"
                + "<item><id>a2</id>" + page("p2", "") + page("p3", "") + "</item>"
                + "<item><id>a3</id>" + page("p4", ad) + "</item>"
                + "<item><id>a4</id><spread_layout>right</spread_layout>" + page("p5", "") + "</item>"
                + "</items></issue>";
        return new IssueXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void pagesPairIntoSpreadsAroundTheLeadAdAndRightStartingPages() throws Exception {
        ArrayList<Spread> spreads = parse().getSpreads();
        // Each row holds the left and right guids. p1 stands alone on the right, p2 and p3 pair
        // up, and the ad page stands alone on the left. p5 stands alone on the right instead of
        // joining p4.
        String[][] expected = {{null, "p1"}, {"p2", "p3"}, {"p4", null}, {null, "p5"}};
        assertEquals(expected.length, spreads.size());
        for (int i = 0; i < expected.length; i++) {
            Spread spread = spreads.get(i);
            assertEquals(expected[i][0], spread.getLeftPage() == null ? null : spread.getLeftPage().getGuid());
            assertEquals(expected[i][1], spread.getRightPage() == null ? null : spread.getRightPage().getGuid());
            // Spread indexes count from zero in issue order.
            assertEquals(i, spread.getIndexInIssue());
        }
        assertEquals("ad1", spreads.get(2).getLeftPage().getAdID());
        // The ad page also has a landscape orientation.
        assertTrue(spreads.get(2).getLeftPage().hasPageOrientationForOrientation(Orientation.LANDSCAPE));
        // p2 is an ordinary page, so it has no ad ID.
        assertNull(spreads.get(1).getLeftPage().getAdID());
    }

    @Test
    public void spreadPagesMeetAtTheMiddleAndAdPagesFillTheScreen() throws Exception {
        Issue issue = parse();
        Spread spread = issue.getSpreads().get(1);
        // Two 1080x1920 portrait screens side by side.
        Size twoScreens = new Size(2160, 1920);
        // A 600x800 page scaled to the 1080 width is 1440 high. It is centred with (1920 - 1440) /
        // 2 = 240 above and below. The left page ends at 1080, where the right page begins.
        assertEquals(new Rect(0, 240, 1080, 1680), spread.frameForPage(spread.getLeftPage(), twoScreens, Orientation.PORTRAIT, true, false, true, false));
        assertEquals(new Rect(1080, 240, 2160, 1680), spread.frameForPage(spread.getRightPage(), twoScreens, Orientation.PORTRAIT, true, false, true, false));

        Spread adSpread = issue.getSpreads().get(2);
        // The ad page is framed on one screen, not two.
        Rect adFrame = adSpread.frameForPage(adSpread.getLeftPage(), new Size(1080, 1920), Orientation.PORTRAIT, true, false, true, false);
        assertEquals(1080, adFrame.width());
        // The ad frame takes the full width but is expected to be one pixel short of the screen
        // height.
        assertEquals(1919, adFrame.height());

        // Grid cells are 524x465; a lone page takes its half of a double page, 524x349 wide.
        Size thumbnail = issue.getPages().get(0).thumbnailSizeForSpreadOrientation(Orientation.PORTRAIT);
        // The numbers follow from the cell width. 524 x 800 / 1200 ≈ 349.3 gives the height 349,
        // and 349 x 600 / 800 = 261.75 gives the width 261, both truncated.
        assertEquals(261f, thumbnail.width, 0f);
        assertEquals(349f, thumbnail.height, 0f);
    }
}
