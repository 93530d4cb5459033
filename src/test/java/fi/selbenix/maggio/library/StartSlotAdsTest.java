package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.news.StartNewsArticleTest.find;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.maggio.library.news.NewsArticleActivity;
import fi.selbenix.maggio.library.news.StartNewsArticleTest;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: the app's ad manager downloads the stand-in ad server's slot selector and the ad
 * package it lists; an article tapped in the kotimaa feed's list opens in NewsArticleActivity, whose
 * swiper takes the feed's ad slot, and swiping puts the selector's ad beside the next article.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSlotAdsTest {

    @Test
    public void theSelectorsAdShowsBetweenArticles() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            NewsArticleActivity reader = StartNewsArticleTest.openArticle(StartChainTest.startLibrary(), "Myrsky kaatoi puita Jyväskylässä");
            AdManager adManager = AdManagerHolder.INSTANCE.adManager();
            // The selector's ad arrives once the ad package is on disk.
            MainLooper.runUntil(() -> adManager.nextFlightForSlot("news") != null, 30_000);
            assertNull(adManager.nextFlightForSlot("sports"));

            // Swiping to the next article puts the slot's ad beside it.
            StartNewsArticleTest.swipe(reader.findViewById(R.id.m_articles_swiperview_container));
            AdView[] ad = new AdView[1];
            MainLooper.runUntil(() -> (ad[0] = find(reader.getWindow().getDecorView(), AdView.class)) != null, 30_000);
            WebView[] web = new WebView[1];
            MainLooper.runUntil(() -> (web[0] = find(ad[0], WebView.class)) != null && shadowOf(web[0]).getLastLoadedUrl() != null, 30_000);
            assertTrue(shadowOf(web[0]).getLastLoadedUrl(), shadowOf(web[0]).getLastLoadedUrl().endsWith("/a1/index.html"));
        } finally {
            server.stop();
        }
    }
}
