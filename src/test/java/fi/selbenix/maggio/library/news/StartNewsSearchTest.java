package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;
import contentserver.NewsResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.StartSupport;
import fi.selbenix.testing.MainLooper;

/**
 * From the start, with a search tab group in the app config: a submitted query runs the config's
 * search URL on the stand-in and lists its results, which open in the article reader; a query without
 * hits shows the "no results" toast; an empty query asks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewsSearchTest {

    @Test
    public void queryRunsTheSearchOnTheStandIn() throws Exception {
        ContentServer server = StartSupport.serve(n3kData());
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Haku");
            SearchView[] field = new SearchView[1];
            MainLooper.runUntil(() -> (field[0] = library.findViewById(R.id.m_search_news_search_view)) != null && field[0].isShown(), 20_000);

            field[0].setQuery("joulumarkkinat kauppatori", true);
            // The stand-in's one hit lists, laid out by the asset pack's n3k layout, and opens in the article reader.
            android.widget.TextView[] result = new android.widget.TextView[1];
            MainLooper.runUntil(() -> (result[0] = StartNewsListTest.findText(library.getWindow().getDecorView(), "Kauppatorin joulumarkkinat avautuvat")) != null, 20_000);
            assertTrue(NewsResponder.RECEIVED.toString(), NewsResponder.RECEIVED.contains("/news/search?q=joulumarkkinat+kauppatori"));
            assertNull(StartNewsListTest.findText(library.getWindow().getDecorView(), "Myrsky kaatoi puita Jyväskylässä"));
            tap(result[0]);
            android.content.Intent intent = StartNewsArticleTest.await(() -> org.robolectric.Shadows.shadowOf(library).getNextStartedActivity(), 20_000);
            NewsArticleActivity reader = org.robolectric.Robolectric.buildActivity(NewsArticleActivity.class, intent).setup().get();
            MainLooper.runUntil(() -> StartNewsArticleTest.loaded(reader).contains(StartNewsArticleTest.MARKET), 20_000);

            field[0].setQuery("lumiukko", true);
            MainLooper.runUntil(() -> "No results".equals(ShadowToast.getTextOfLatestToast()), 20_000);

            // An empty query empties the list and asks the stand-in nothing.
            List<String> asked = new ArrayList<>(NewsResponder.RECEIVED);
            field[0].setQuery("", true);
            MainLooper.runUntil(() -> true, 1_000);
            assertEquals(asked, NewsResponder.RECEIVED);

            // The tab's view made anew on the same fragment, as when switching tabs, lists results again.
            androidx.fragment.app.Fragment search = androidx.fragment.app.FragmentManager.findFragment(field[0]);
            search.getParentFragmentManager().beginTransaction().detach(search).commitNow();
            search.getParentFragmentManager().beginTransaction().attach(search).commitNow();
            MainLooper.runUntil(() -> (field[0] = library.findViewById(R.id.m_search_news_search_view)) != null && field[0].isShown(), 20_000);
            // The view's posted set-up runs before the user can type.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            field[0].setQuery("joulumarkkinat kauppatori", true);
            MainLooper.runUntil(() -> {
                List<String> all = new ArrayList<>(NewsResponder.RECEIVED);
                return all.subList(asked.size(), all.size()).stream().anyMatch(request -> request.startsWith("/news/search?q=joulumarkkinat+kauppatori"));
            }, 20_000);
            MainLooper.runUntil(() -> StartNewsListTest.findText(library.getWindow().getDecorView(), "Kauppatorin joulumarkkinat avautuvat") != null, 20_000);
        } finally {
            server.stop();
        }
    }

    /**
     * A copy of the stand-in's data whose app config lays the news out with the asset pack's n3k
     * layouts (news_layouts_asset) and has a search tab group instead of "Palvelut".
     */
    public static Path n3kData() throws java.io.IOException {
        Path data = StartSupport.copyOfData();
        Path config = data.resolve("appdata.example/dist/appconfig/fi.keskisuomalainen.areader.json");
        Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8).replace(
                "{\"name\": \"Palvelut\", \"icon\": \"tab-services.png\", \"tabs\": [\"services\"]}",
                "{\"name\": \"Haku\", \"icon\": \"tab-news.png\", \"search_base_url\": \"https://newsprovider.example/news/search?q={{query}}\"}")
                .replace("\"tab_groups\": [", "\"news_layouts_asset\": \"news-layouts.json\",\n  \"tab_groups\": ["), StandardCharsets.UTF_8);
        return data;
    }

    /** A finger's tap on the middle of the view, through its window. */
    public static void tap(android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        android.view.View window = view.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }
}
