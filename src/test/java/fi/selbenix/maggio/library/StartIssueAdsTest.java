/*
 * Opens the second latest issue and checks its page list: the cover, a page carrying a slot ad
 * flight, the next page, and an ad page last. adShown shows a page through showPage and waits
 * until the AdView's WebView has loaded a URL. With it the test checks that the slot ad loads the
 * a1 package's index.html and that the ad page loads a file URL inside the issue's ads folder.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static fi.selbenix.maggio.library.StartIssueLinksTest.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.selbenix.ads.AdView;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.PageView;

/**
 * The Viikkolehti issue of 10.12. names the ad slot "lehti" and has a page of the ad package a1 of
 * the stand-in ad server: the reader shows the slot's ad after the cover, and the ad page its own
 * copy of the package, loaded with the issue.
 */
@RunWith(RobolectricTestRunner.class)
public class StartIssueAdsTest {

    /** The URL that the ad view of the page at index loads. */
    private static String adShown(IssueReadingActivity reader, int index) {
        PageView page = showPage(reader, index);
        WebView[] web = new WebView[1];
        // The AdView and its WebView may not exist yet when the page is shown. A null at either
        // step just keeps the wait going.
        await(() -> {
            AdView ad = (AdView) find(page, v -> v instanceof AdView).stream().findFirst().orElse(null);
            web[0] = ad == null ? null : (WebView) find(ad, v -> v instanceof WebView).stream().findFirst().orElse(null);
            return web[0] != null && shadowOf(web[0]).getLastLoadedUrl() != null;
        });
        return shadowOf(web[0]).getLastLoadedUrl();
    }

    @Test
    public void slotAdsAndTheIssuesAdPageShow() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            // Child 1 is the second entry of the latest issues, which the issue list test shows as
            // Viikkolehti 10.12.2026.
            latestIssues(library).getChildAt(1).performClick();
            Intent[] started = new Intent[1];
            await(() -> (started[0] = shadowOf(library).getNextStartedActivity()) != null);
            IssueReadingActivity reader = openReader(started[0]);

            // The cover, the slot's ad, the second page, ...
            assertEquals("Kansi", reader.mIssue.getPage(0).getTitle());
            assertTrue(reader.mIssue.getPage(1).getSlotAdFlight() != null);
            assertEquals("Paikalliset", reader.mIssue.getPage(2).getTitle());
            // adShown is called twice, once for the failure message and once for the check, and
            // both calls show the same page.
            assertTrue(adShown(reader, 1), adShown(reader, 1).endsWith("/a1/index.html"));

            // ... and last the issue's ad page, from the package loaded into the issue's ads folder.
            int last = reader.mIssue.pageCount() - 1;
            assertEquals("viikko-a1", reader.mIssue.getPage(last).getAdID());
            String adPage = adShown(reader, last);
            // A file URL inside getAdsContainerPath shows that the ad page is loaded from the
            // issue's own folder.
            assertTrue(adPage, adPage.startsWith("file:") && adPage.contains(reader.mIssue.getAdsContainerPath().getPath()));
        } finally {
            server.stop();
        }
    }
}
