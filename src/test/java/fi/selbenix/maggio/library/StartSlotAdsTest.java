package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.news.StartNewsArticleTest.find;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.swiper.Swiper;
import fi.selbenix.swiper.SwiperViewController;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: the app's ad manager downloads the stand-in ad server's slot selector and the ad
 * package it lists; the news swiper's slot ad provider, configured as NewsArticleActivity configures
 * it for the feed's ad_slot_identifier, gets the selector's ad, and its ad view loads the package.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSlotAdsTest {

    @Test
    public void theSelectorsAdShowsBetweenArticles() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            StartChainTest.startLibrary();
            AdManager adManager = AdManagerHolder.INSTANCE.adManager();
            // The news swiper of three articles, its slot ads configured as NewsArticleActivity does.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SwiperViewController swiper = new SwiperViewController(activity, new Articles(), new Articles());
            swiper.configureSlotAds(adManager, "news");
            activity.setContentView(swiper.getSwiperView());
            swiper.getSwiper().reloadData();
            // The selector's ad arrives once the ad package is on disk.
            MainLooper.runUntil(() -> adManager.nextFlightForSlot("news") != null, 30_000);
            assertNull(adManager.nextFlightForSlot("sports"));

            // Swiping to the next article puts the slot's ad beside it.
            swiper.getSwiper().setCurrentPageIndex(1, false);
            AdView[] ad = new AdView[1];
            MainLooper.runUntil(() -> (ad[0] = find(activity.getWindow().getDecorView(), AdView.class)) != null, 30_000);
            WebView[] web = new WebView[1];
            MainLooper.runUntil(() -> (web[0] = find(ad[0], WebView.class)) != null && shadowOf(web[0]).getLastLoadedUrl() != null, 30_000);
            assertTrue(shadowOf(web[0]).getLastLoadedUrl(), shadowOf(web[0]).getLastLoadedUrl().endsWith("/a1/index.html"));
        } finally {
            server.stop();
        }
    }

    /** Three articles' pages; the swiper's callbacks go nowhere. */
    static class Articles implements Swiper.DataSource, Swiper.Delegate {
        @Override
        public View getContentForPage(int index, Context context) {
            TextView page = new TextView(context);
            page.setText("Artikkeli " + index);
            return page;
        }

        @Override
        public int getPageCount() {
            return 3;
        }

        @Override
        public void onDidRemovePage(View view, int index) {
        }

        @Override
        public void setListener(Listener listener) {
        }

        @Override
        public void onPageDidAppear(int index) {
        }

        @Override
        public void onPageDidDisappear(int index) {
        }

        @Override
        public void onPan(float offset, int fromIndex, int toIndex) {
        }
    }
}
