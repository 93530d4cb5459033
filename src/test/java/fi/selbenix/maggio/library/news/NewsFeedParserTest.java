/*
 * Parses news feed JSON into a NewsFeed through the singleton parser. One feed mixes a full
 * article, an ad entry and an external-browser article; the test checks item kinds, content,
 * photos, and which fields stay in `rawValues`. An entry without `list_layout_style` must make the
 * parse throw. The last test parses one 40-article feed 64 times across eight threads and checks
 * every parsed date.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.selbenix.maggio.library.news.banner.NewsBannerAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The feed parse: item kinds, raw values, external-browser articles, the mandatory list style and
 * dates when several feeds parse at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsFeedParserTest {

    @Test
    public void parsesArticlesAdsAndRawValues() throws Exception {
        NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed("{\"articles\": ["
                + "{\"id\": \"5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a01\", \"title\": \"Myrsky\", \"list_layout_style\": \"big\","
                + " \"date\": \"Mon, 14 Dec 2026 07:30:00 GMT\", \"content_html_document\": \"<h1>Myrsky</h1>\","
                + " \"photos\": [[{\"remote_url\": \"https://x.example/a.jpg\", \"local_name\": \"a.jpg\"}]]},"
                + "{\"list_layout_style\": \"ad\"},"
                + "{\"id\": \"5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a02\", \"list_layout_style\": \"small\","
                + " \"content_html_document\": \"<p>x</p>\", \"external_browser_url\": \"https://x.example/\"}]}");
        // All three entries count as items, ad included. The articles skip the ad, so the
        // external-browser article is at index 1 of `getArticles`.
        assertEquals(3, feed.getItems().length);
        assertTrue(feed.getItems()[1] instanceof NewsBannerAd);
        NewsArticle storm = feed.getArticles()[0];
        assertEquals("<h1>Myrsky</h1>", storm.getContentHTMLDocument());
        // `photos` is a list of galleries, each a list of photos, so the first photo sits at
        // gallery 0, index 0.
        assertEquals("a.jpg", storm.photoGalleries.get(0).get(0).getLocalName());
        assertEquals("Myrsky", storm.rawValues.get("title"));
        // `rawValues` keeps plain fields such as the title but not the content document or the
        // photos, which have their own fields.
        assertFalse(storm.rawValues.containsKey("content_html_document"));
        assertFalse(storm.rawValues.containsKey("photos"));
        // An article that opens in the browser keeps no content of its own.
        assertNull(feed.getArticles()[1].getContentHTMLDocument());
    }

    /**
     * Any exception passes; the test does not fix its type.
     */
    @Test(expected = Exception.class)
    public void refusesAnItemWithoutListLayoutStyle() throws Exception {
        NewsFeedParser.INSTANCE.parseNewsFeed("{\"articles\": [{\"id\": \"5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a01\"}]}");
    }

    /** Feeds parse on several pool threads at once and share the cached date formatters. */
    @Test
    public void parsesDatesOfFeedsParsedAtTheSameTime() throws Exception {
        String[] weekdays = {"Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "Mon"};
        StringBuilder json = new StringBuilder("{\"articles\": [");
        for (int i = 0; i < 40; i++) {
            // Day and hour cycle with i: i = 30 gives Thu, day 3, hour 12. The weekday list starts
            // at Tue for day 1 and repeats every 7, and it stays in step because the day wraps
            // after 28, which is a multiple of 7.
            json.append(i == 0 ? "" : ",").append("{\"id\": \"5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a01\",")
                    .append(" \"list_layout_style\": \"small\", \"date\": \"").append(weekdays[i % 7]).append(", ").append(i % 28 + 1)
                    .append(" Dec 2026 ").append(10 + i % 14).append(":30:00 GMT\"}");
        }
        String feedJson = json.append("]}").toString();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<NewsFeed>> parses = new ArrayList<>();
            for (int i = 0; i < 64; i++) {
                // 64 tasks on 8 threads keep several parses running at once on the shared
                // formatters.
                parses.add(pool.submit((Callable<NewsFeed>) () -> NewsFeedParser.INSTANCE.parseNewsFeed(feedJson)));
            }
            for (Future<NewsFeed> parse : parses) {
                NewsArticle[] articles = parse.get().getArticles();
                assertEquals(40, articles.length);
                // For i = 30 the expected value is 1796083200 + 2 × 86400 + 12 × 3600 + 1800 =
                // 1796301000 s, times 1000 for milliseconds.
                for (int i = 0; i < 40; i++) {
                    // 1 Dec 2026 00:00 GMT is 1796083200 s after the epoch.
                    assertEquals((1796083200L + (i % 28) * 86400L + (10 + i % 14) * 3600L + 1800L) * 1000L,
                            articles[i].date.getTime());
                }
            }
        } finally {
            // `shutdownNow` also runs when an assertion fails partway through.
            pool.shutdownNow();
        }
    }
}
