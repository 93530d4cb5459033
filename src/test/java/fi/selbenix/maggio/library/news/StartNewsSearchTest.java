package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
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
 * search URL on the stand-in and gets its results; a query without hits shows the "no results" toast;
 * an empty query asks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewsSearchTest {

    @Test
    public void queryRunsTheSearchOnTheStandIn() throws Exception {
        Path data = StartSupport.copyOfData();
        Path config = data.resolve("appdata.example/dist/appconfig/fi.keskisuomalainen.areader.json");
        Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8).replace(
                "{\"name\": \"Palvelut\", \"icon\": \"tab-services.png\", \"tabs\": [\"services\"]}",
                "{\"name\": \"Haku\", \"icon\": \"tab-news.png\", \"search_base_url\": \"https://newsprovider.example/news/search?q={{query}}\"}"),
                StandardCharsets.UTF_8);
        ContentServer server = StartSupport.serve(data);
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Haku");
            SearchView[] field = new SearchView[1];
            MainLooper.runUntil(() -> (field[0] = library.findViewById(R.id.m_search_news_search_view)) != null && field[0].isShown(), 20_000);

            field[0].setQuery("joulumarkkinat kauppatori", true);
            MainLooper.runUntil(() -> SearchNewsFragment.Companion.getCurrentFeed() != null, 20_000);
            assertTrue(NewsResponder.RECEIVED.toString(), NewsResponder.RECEIVED.contains("/news/search?q=joulumarkkinat+kauppatori"));
            NewsArticle[] found = SearchNewsFragment.Companion.getCurrentFeed().getArticles();
            assertEquals(1, found.length);
            assertEquals("Kauppatorin joulumarkkinat avautuvat", found[0].title);

            field[0].setQuery("lumiukko", true);
            MainLooper.runUntil(() -> "No results".equals(ShadowToast.getTextOfLatestToast()), 20_000);

            // An empty query empties the list and asks the stand-in nothing.
            List<String> asked = new ArrayList<>(NewsResponder.RECEIVED);
            field[0].setQuery("", true);
            MainLooper.runUntil(() -> true, 1_000);
            assertEquals(asked, NewsResponder.RECEIVED);
        } finally {
            server.stop();
        }
    }
}
