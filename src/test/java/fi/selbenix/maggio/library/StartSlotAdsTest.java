/*
 * Drives the app from a fresh start against a local content server and checks slot ads in the
 * article swiper. The test opens an article and polls the shared ad manager until the news slot
 * has a flight. It then swipes and polls the window for an AdView and its WebView until a page URL
 * has been loaded. The mraid.js next to that page is compared byte for byte with the server's data
 * copy. Finally a browser is registered and an mraid.open message is posted through the WebView's
 * JavaScript interface, so the link's launch can be seen. The server is stopped in finally, so a
 * failed assertion doesn't leave it running.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.news.StartNewsArticleTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.WebViewJavascriptInterface;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.maggio.library.news.NewsArticleActivity;
import fi.selbenix.maggio.library.news.StartNewsArticleTest;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: the app's ad manager downloads the stand-in ad server's slot selector and the ad
 * package it lists; an article tapped in the kotimaa feed's list opens in NewsArticleActivity, whose
 * swiper takes the feed's ad slot, and swiping puts the selector's ad beside the next article; the
 * MRAID ad view loads the ad's page with the ad server's mraid.js beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSlotAdsTest {

    @Test
    public void theSelectorsAdShowsBetweenArticles() throws Exception {
        // Started before anything else, because the library start, the feed and the ad downloads
        // all depend on it.
        ContentServer server = ContentServer.startDefault();
        try {
            NewsArticleActivity reader = StartNewsArticleTest.openArticle(StartChainTest.startLibrary(), "Myrsky kaatoi puita Jyväskylässä");
            AdManager adManager = AdManagerHolder.INSTANCE.adManager();
            // The selector's ad arrives once the ad package is on disk.
            MainLooper.runUntil(() -> adManager.nextFlightForSlot("news") != null, 30_000);
            // A flight is tied to its slot: while news has one, sports gets none.
            assertNull(adManager.nextFlightForSlot("sports"));

            // Swiping to the next article puts the slot's ad beside it.
            StartNewsArticleTest.swipe(reader.findViewById(R.id.m_articles_swiperview_container));
            // One-element arrays let the polling lambdas store the view they find, since a lambda
            // can only capture effectively final locals.
            AdView[] ad = new AdView[1];
            MainLooper.runUntil(() -> (ad[0] = find(reader.getWindow().getDecorView(), AdView.class)) != null, 30_000);
            WebView[] web = new WebView[1];
            // Waits for both the WebView inside the ad and a loaded URL, because the WebView can
            // exist before its page has loaded, and the URL is read below.
            MainLooper.runUntil(() -> (web[0] = find(ad[0], WebView.class)) != null && shadowOf(web[0]).getLastLoadedUrl() != null, 30_000);
            assertTrue(shadowOf(web[0]).getLastLoadedUrl(), shadowOf(web[0]).getLastLoadedUrl().endsWith("/a1/index.html"));
            // The ad server's mraid.js lies beside the ad's page (for the page to include); an mraid.open
            // message, as mraid.js posts it over the bridge, opens the link.
            java.nio.file.Path page = java.nio.file.Paths.get(java.net.URI.create(shadowOf(web[0]).getLastLoadedUrl()));
            // The contentserver.data system property names the server's data directory, and the
            // copy there is the reference bytes.
            assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("contentserver.data"),
                    "appdata.adserver.example/android/mraid/202104018.mraid.js")), java.nio.file.Files.readAllBytes(page.resolveSibling("mraid.js")));
            // Registers a made-up browser for the link's VIEW intent, so the package manager can
            // resolve the intent.
            android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "fi.example.selain";
            browser.activityInfo.name = "fi.example.selain.Selain";
            shadowOf(reader.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsprovider.example/")), browser);
            ((WebViewJavascriptInterface) shadowOf(web[0]).getJavascriptInterface("RichieAndroidJSI")).postMessageOnUiThread("mraid.open",
                    "{\"payload\": {\"url\": \"https://newsprovider.example/\", \"target\": \"browser\"}}", "");
            Intent[] opened = new Intent[1];
            // The started intent is read from the reader activity, the one hosting the ad that
            // posted the open.
            MainLooper.runUntil(() -> (opened[0] = shadowOf(reader).getNextStartedActivity()) != null, 10_000);
            assertEquals(Uri.parse("https://newsprovider.example/"), opened[0].getData());
        } finally {
            server.stop();
        }
    }
}
