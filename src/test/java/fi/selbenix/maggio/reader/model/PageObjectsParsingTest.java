/*
 * Parses small issues with IssueXMLParser and checks two things it does to pages. Objects of type
 * htmloverlay on a page's vertical orientation become HtmlOverlay entries. A page marked
 * replaceable_by_customized_ads is dropped when the issue names an ad slot. parse builds a
 * one-article, two-page issue around whatever attributes and objects each test passes in.
 */
package fi.selbenix.maggio.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The objects placed on an issue's pages (HTML overlays) and the pages that slot ads replace. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageObjectsParsingTest {

    /**
     * issueAttributes is spliced into the issue tag, so it must begin with a space. objects goes
     * into p1's vertical page, while p2 always carries replaceable_by_customized_ads.
     */
    private static Issue parse(String issueAttributes, String objects) throws Exception {
        // The display environment is set on every call, before parsing.
        Issue.configure(new DisplayEnvironment(1080, 1920, 1920, 1080, 256L * 1024 * 1024, 160));
        String xml = "<issue guid=\"g1\" use_spreads=\"0\" maximum_zoom_factor=\"3\" metadata_version=\"1\" package_version=\"1\"" + issueAttributes + ">"
                + "<prerenderportraitsize_unzoomed/><items><item><id>a1</id>"
                + "<page><guid>p1</guid><verticalpage width=\"600\" height=\"800\"><ppreview>file://p1.jpg</ppreview>" + objects + "</verticalpage></page>"
                + "<page replaceable_by_customized_ads=\"1\"><guid>p2</guid><verticalpage width=\"600\" height=\"800\"><ppreview>file://p2.jpg</ppreview></verticalpage></page>"
                + "</item></items></issue>";
        return new IssueXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String object(String type, String size) {
        return "<object><type>" + type + "</type><root>file://overlays/" + type + "</root>" + size + "</object>";
    }

    @Test
    public void htmlOverlayObjectsBecomeOverlaysOfTheirPage() throws Exception {
        // The video object is not an HTML overlay, so only one overlay results.
        Issue issue = parse("", "<objects_positioned>" + object("htmloverlay", "<intrinsic_size width=\"600\" height=\"200\"/>")
                + object("video", "") + "</objects_positioned>");
        // The overlay URL is resolved against this base path.
        issue.setIssueBasePath(new File("/issues/g1/contents-1"));
        Page page = issue.getPages().get(0);
        ArrayList<HtmlOverlay> overlays = page.getPageOrientation(Orientation.PORTRAIT).getHtmlOverlays();
        assertEquals(1, overlays.size());
        assertEquals(200f, overlays.get(0).getIntrinsicSize().height, 0f);
        assertEquals("file:/issues/g1/contents-1/overlays/htmloverlay/index.html", overlays.get(0).getIndexHtmlPathUrl(page));
        // A page without objects has null here, not an empty list.
        assertNull(issue.getPages().get(1).getPageOrientation(Orientation.PORTRAIT).getHtmlOverlays());

        // An overlay with zero intrinsic width makes the whole parse return null.
        assertNull(parse("", "<objects_positioned>" + object("htmloverlay", "<intrinsic_size width=\"0\" height=\"200\"/>") + "</objects_positioned>"));
    }

    @Test
    public void pagesReplaceableByAdsGoWhenTheIssueNamesAnAdSlot() throws Exception {
        // Without an ad slot, both pages stay.
        assertEquals(2, parse("", "").getPages().size());
        // Naming a slot removes p2 and leaves only p1.
        Issue withSlot = parse(" richie_ad_slot_name=\"lehti\"", "");
        assertEquals("lehti", withSlot.getAdSlotName());
        assertEquals(1, withSlot.getPages().size());
        assertEquals("p1", withSlot.getPages().get(0).getGuid());
    }
}
