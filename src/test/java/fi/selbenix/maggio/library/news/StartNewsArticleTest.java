/*
 * Drives the news reader end to end under Robolectric against a local ContentServer. It opens the
 * library, taps an article title in the news list, builds NewsArticleActivity from the intent that
 * tap recorded, and then checks the WebView content, the app's local HTTP server, link routing,
 * the photo gallery, sharing and swiping. The static helpers walk the view tree, pick the pager
 * page whose left edge sits at the scroll position, and fake drags and taps; the other news tests
 * reuse openArticle, find, swipe, await and loaded. All waiting goes through MainLooper.runUntil,
 * so the app's main-thread work keeps running while a condition is polled, and the server is
 * stopped in finally so a failed assertion doesn't leave it running.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import contentserver.ContentServer;
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: an article tapped in the news list opens in NewsArticleActivity, served by the
 * app's local HTTP server; swiping, links, the photo gallery and sharing work from there.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewsArticleTest {
    /**
     * Article ids as they appear in the served feed and in article and base URLs: STORM is the
     * tapped article, MARKET the one a swipe reaches next in the feed, and SKIING the one a link
     * in STORM points to.
     */
    static final String STORM = "5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a01";
    static final String MARKET = "5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a02";
    static final String SKIING = "6f1d2c3b-4a5e-4f60-8b7c-1d2e3f4a5b04";

    @Test
    public void articleOpensFromTheListAndItsLinksPhotosAndShareWork() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            NewsArticleActivity reader = openArticle(StartChainTest.startLibrary(), "Myrsky kaatoi puita Jyväskylässä");

            // The article's HTML goes to the WebView with the local server as its base.
            ShadowWebView page = shadowOf(currentWebView(reader));
            assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<h1>Myrsky kaatoi puita Jyväskylässä</h1>"));
            String base = page.getLastLoadDataWithBaseURL().baseUrl;
            // The base is localhost on any port, then the article id and a slash, so a relative
            // photo name such as saa-1.jpg resolves into that article's folder on the local
            // server.
            assertTrue(base, base.matches("http://localhost:\\d+/" + STORM + "/"));
            // The local server answers the article's photo once downloaded, and not for an unknown article.
            byte[] photo = Files.readAllBytes(Paths.get(System.getProperty("contentserver.data"), "newsprovider.example/news/images/saa-1.jpg"));
            // The served bytes must equal the file under the contentserver.data directory byte for
            // byte; body reads them on its own thread because the server only answers once the
            // download is done.
            assertArrayEquals(photo, body(base + "saa-1.jpg"));
            // An id that the served data doesn't hold gets status 400 instead of a body, even
            // though the photo name is the same.
            assertEquals(400, status(base.replace(STORM, "00000000-0000-0000-0000-000000000000") + "saa-1.jpg"));

            // A link to another article opens it by its id; a web link opens the browser.
            click(reader, "https://newsprovider.example/uutiset/" + SKIING);
            // The start may come only after main-looper work, so the next started activity is
            // polled for up to 20 s rather than read once.
            Intent next = await(() -> shadowOf(reader).getNextStartedActivity(), 20_000);
            assertEquals(SKIING, next.getStringExtra(NewsArticleActivity.SOURCE_ARTICLE_ID));
            click(reader, "https://weather.example/jyvaskyla");
            Intent browser = await(() -> shadowOf(reader).getNextStartedActivity(), 20_000);
            assertEquals(Uri.parse("https://weather.example/jyvaskyla"), browser.getData());

            // A tapped photo opens the gallery of the article's photos, which pages through them.
            click(reader, base + "saa-1.jpg");
            // The gallery counter reads position over total, so "1/2" means the tapped photo is
            // the first of the article's two, and one swipe must reach "2/2".
            MainLooper.runUntil(() -> StartNewsListTest.findText(reader.getWindow().getDecorView(), "1/2") != null, 10_000);
            ViewPager gallery = reader.findViewById(R.id.m_photo_gallery_view_pager);
            swipe(gallery);
            MainLooper.runUntil(() -> StartNewsListTest.findText(reader.getWindow().getDecorView(), "2/2") != null, 10_000);
            reader.onBackPressed();

            // Share, a shape with its word on it, sends the article's title and link through the chooser.
            android.widget.ImageButton shareButton = reader.findViewById(R.id.m_articles_top_scroll_bar_share_article_button);
            TextView shareWord = StartNewsListTest.findText(reader.getWindow().getDecorView(), "Share");
            android.graphics.Rect button = new android.graphics.Rect(), word = new android.graphics.Rect();
            // Holds only if the button has a drawable with positive width, both views are visible,
            // and the word's screen rectangle lies wholly inside the button's, meaning the label
            // is drawn on the shape.
            assertTrue(shareButton.getDrawable() != null && shareButton.getDrawable().getIntrinsicWidth() > 0 && shareButton.getGlobalVisibleRect(button)
                    && shareWord != null && shareWord.getGlobalVisibleRect(word) && button.contains(word));
            // The tap lands on the word, which the assertion above proved lies inside the button.
            StartNewsSearchTest.tap(shareWord);
            Intent chooser = await(() -> shadowOf(reader).getNextStartedActivity(), 10_000);
            // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The shared text is the title, one space, then the article's URL built from its id.
            assertEquals("Myrsky kaatoi puita Jyväskylässä https://newsprovider.example/uutiset/" + STORM,
                    share.getStringExtra(Intent.EXTRA_TEXT));
            // The system reports the chosen app to the app's receiver, which logs the share and forgets the article.
            android.content.pm.PackageInfo target = new android.content.pm.PackageInfo();
            target.packageName = "fi.example.viestit";
            target.applicationInfo = new android.content.pm.ApplicationInfo();
            target.applicationInfo.packageName = target.packageName;
            // The package manager must know the chosen app's package before the callback names a
            // component in it.
            shadowOf(reader.getPackageManager()).installPackage(target);
            // The receiver holds the shared article from the moment of sharing until the
            // chosen-app callback arrives.
            assertTrue(ArticleShareIntentReceiver.Companion.getCurrentArticle() != null);
            // FLAG_NO_CREATE returns only the PendingIntent the app already made for the chooser
            // callback, or null if it made none; FLAG_MUTABLE lets the fill-in intent below add
            // EXTRA_CHOSEN_COMPONENT as the system would.
            android.app.PendingIntent chosen = android.app.PendingIntent.getBroadcast(reader, 0,
                    new Intent(reader, ArticleShareIntentReceiver.class), android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
            chosen.send(reader, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new android.content.ComponentName(target.packageName, "fi.example.viestit.Share")));
            // After logging the share the receiver clears its article, which is what this waits
            // for.
            MainLooper.runUntil(() -> ArticleShareIntentReceiver.Companion.getCurrentArticle() == null, 10_000);

            // Swiping goes on, past any page of the slot ad (it arrives in its own time), to the next article of the feed.
            ViewPager articles = find(reader.findViewById(R.id.m_articles_swiperview_container), ViewPager.class);
            View shown = shownPage(articles);
            int swipes = 0;
            do {
                // swipes++ < 3 checks the count before raising it, so swipes 0, 1 and 2 pass and a
                // fourth fails; article, ad page, article takes two swipes.
                assertTrue("no article within three swipes", swipes++ < 3);
                View before = shown;
                swipe(articles);
                // Each swipe must show a different page object, so a drag that doesn't settle
                // fails here instead of looping.
                assertTrue("the swipe didn't move the pager on", (shown = shownPage(articles)) != before);
            } while (find(shown, fi.selbenix.ads.AdView.class) != null);
            // The WebView may be null while the new page is still being built, so both the base
            // URL and the heading are polled for.
            MainLooper.runUntil(() -> {
                WebView webView = currentWebView(reader);
                ShadowWebView.LoadDataWithBaseURL load = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
                return load != null && load.baseUrl.contains(MARKET) && load.data.contains("<h1>Kauppatorin joulumarkkinat avautuvat</h1>");
            }, 20_000);
        } finally {
            server.stop();
        }
    }

    /** Shows the news tab group, taps the article titled title in the list, and starts the reader it asks for. */
    public static NewsArticleActivity openArticle(LibraryActivity library, String title) {
        BottomNavigationView bar = library.findViewById(R.id.m_bottom_navigation_bar);
        StartNewsListTest.showGroup(bar, "Uutiset");
        // A one-element array lets the lambda store the view it found.
        TextView[] item = new TextView[1];
        MainLooper.runUntil(() -> (item[0] = StartNewsListTest.findText(library.getWindow().getDecorView(), title)) != null, 30_000);
        View cell = item[0];
        while (!(cell.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        // getNextStartedActivity returns the recorded intent and removes it from the queue.
        Intent intent = shadowOf(library).getNextStartedActivity();
        NewsArticleActivity reader = Robolectric.buildActivity(NewsArticleActivity.class, intent).setup().get();
        MainLooper.runUntil(() -> !loaded(reader).isEmpty(), 20_000);
        return reader;
    }

    /** The WebView of the page that the reader's swiper shows. */
    static WebView currentWebView(NewsArticleActivity reader) {
        ViewPager pager = find(reader.findViewById(R.id.m_articles_swiperview_container), ViewPager.class);
        View page = pager == null ? null : shownPage(pager);
        return page == null ? null : find(page, WebView.class);
    }

    /** The page that the pager shows, or null. */
    static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) child.getLayoutParams();
            if (!params.isDecor && child.getLeft() - pager.getScrollX() == 0) {
                return child;
            }
        }
        return null;
    }

    /** The base URL of the article that the shown page loaded, or "". */
    static String loaded(NewsArticleActivity reader) {
        WebView webView = currentWebView(reader);
        ShadowWebView.LoadDataWithBaseURL load = webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL();
        return load == null ? "" : load.baseUrl;
    }

    /** A tap on a link in the shown article: the WebView asks its client whether to load url. */
    static void click(NewsArticleActivity reader, String url) {
        WebView webView = currentWebView(reader);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** A swipe from right to left over the first ViewPager in view. */
    public static void swipe(View view) {
        ViewPager pager = find(view, ViewPager.class);
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 15f);
        }
        pager.endFakeDrag();
        // The pager settles while it is drawn (computeScroll), which Robolectric doesn't do.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 50 ms give the settle animation a full second of idle time, with a
            // computeScroll after each round.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            pager.computeScroll();
        }
    }

    /**
     * A lambda can't assign a local, so every polled value is appended to a list; add always
     * returns true, so only the null check ends the wait. The last value, the first non-null one,
     * is returned.
     */
    static <T> T await(java.util.function.Supplier<T> value, long timeoutMillis) {
        List<T> found = new ArrayList<>();
        MainLooper.runUntil(() -> found.add(value.get()) && found.get(found.size() - 1) != null, timeoutMillis);
        return found.get(found.size() - 1);
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the response code, not the body; any exception, such as a refused connection,
     * gives -1 instead of throwing.
     */
    static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The body at url, read while the main looper runs (the server waits for the file to be downloaded). */
    static byte[] body(String url) throws Exception {
        java.util.concurrent.FutureTask<byte[]> read = new java.util.concurrent.FutureTask<>(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return in.readAllBytes();
            }
        });
        new Thread(read).start();
        MainLooper.runUntil(read::isDone, 30_000);
        return read.get();
    }
}
