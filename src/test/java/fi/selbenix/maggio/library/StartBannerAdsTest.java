/*
 * Adds an ad item to a copy of the test data's news feed, serves that copy, and checks that the
 * news list shows a banner. The banner stays empty until its ad page is reported finished, then
 * holds the ad view and sits between the articles around it. The test waits for the ad manager to
 * hold a flight for the slot, opens the news group, and finds the banner by type. It then reaches
 * the ad view through private fields and ends its web view's load by hand. The helper row maps any
 * view in the list to its row's adapter position.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.news.StartNewsArticleTest.find;
import static fi.selbenix.maggio.library.news.StartNewsListTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.ads.AdView;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.maggio.library.ads.BannerAdView;
import fi.selbenix.maggio.library.news.StartNewsListTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.StartSupport;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: a banner item of the kotimaa feed (list_layout_style "ad", the "richie" provider, a
 * size alternative for the selector's slot "uutislista") shows in the news list between the articles
 * the feed puts around it, once its ad page reports it has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBannerAdsTest {

    @Test
    public void theFeedsBannerShowsInTheNewsList() throws Exception {
        // Works on a copy, so the added feed file leaves the shared test data unchanged. The
        // item's one alternative asks for a 300 x 50 banner in the slot uutislista, with both
        // scale limits at 0.
        Path data = StartSupport.copyOfData();
        Files.writeString(data.resolve("newsprovider.example/news/feeds/kotimaa/01b-mainos.json"), "{\"id\": \"5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7aad\","
                + " \"list_layout_style\": \"ad\", \"ad_provider\": \"richie\", \"ad_data\": {\"alternatives\": [{\"slot_name\": \"uutislista\","
                + " \"native_width\": 300, \"native_height\": 50, \"scale_down_to_min_width\": 0, \"scale_up_to_max_width\": 0}]}}");
        ContentServer server = StartSupport.serve(data);
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            // The banner can be filled only from a flight for its slot, so the test waits for the
            // ad manager to have one before it opens the list.
            MainLooper.runUntil(() -> AdManagerHolder.INSTANCE.adManager().nextFlightForSlot("uutislista") != null, 30_000);
            StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Uutiset");
            View root = library.getWindow().getDecorView();
            BannerAdView[] banner = new BannerAdView[1];
            // The one-element array lets the lambda keep the view it found for use after the wait.
            MainLooper.runUntil(() -> (banner[0] = find(root, BannerAdView.class)) != null, 30_000);
            // No child yet: the ad view is added only after its page reports a load.
            assertEquals(0, banner[0].getChildCount());

            // The ad's page loads in its web view, which here runs no page: the test reports its load as the WebView does.
            AdView ad = ReflectionHelpers.getField(ReflectionHelpers.getField(banner[0], "adViewContainer"), "richieAdView");
            WebView[] web = new WebView[1];
            // Waits both for the web view to exist and for it to have been asked to load a URL,
            // since that URL is passed to onPageFinished below.
            MainLooper.runUntil(() -> (web[0] = find(ad, WebView.class)) != null && shadowOf(web[0]).getLastLoadedUrl() != null, 30_000);
            assertTrue(shadowOf(web[0]).getLastLoadedUrl(), shadowOf(web[0]).getLastLoadedUrl().endsWith("/a1/index.html"));
            shadowOf(web[0]).getWebViewClient().onPageFinished(web[0], shadowOf(web[0]).getLastLoadedUrl());
            // The banner counts as showing only when it holds one child, is visible and has been
            // laid out with a positive height.
            MainLooper.runUntil(() -> banner[0].getChildCount() == 1 && banner[0].isShown() && banner[0].getHeight() > 0, 10_000);
            assertEquals(ad, banner[0].getChildAt(0));

            // The layout places it where the feed has it: after the first article, before the second.
            RecyclerView list = (RecyclerView) ((View) banner[0].getParent()).getParent();
            // The banner's parent is the list's row and the row's parent is the list, so the row's
            // adapter position is where the banner stands in the feed.
            int at = list.getChildAdapterPosition((View) banner[0].getParent());
            // The banner's position must be strictly greater than the first article's and strictly
            // less than the second article's.
            assertTrue(at > row(list, findText(list, "Myrsky kaatoi puita Jyväskylässä")));
            assertTrue(at < row(list, findText(list, "Kauppatorin joulumarkkinat avautuvat")));
        } finally {
            server.stop();
        }
    }

    /** The adapter position of the list's row that holds view. */
    private static int row(RecyclerView list, View view) {
        // The view must lie inside list; the climb stops at the list's direct child, the row whose
        // position the adapter knows.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return list.getChildAdapterPosition(view);
    }
}
