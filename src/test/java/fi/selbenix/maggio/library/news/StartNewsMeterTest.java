/*
 * Tests the news meter. paywallData copies the served data and rewrites its app config to add a
 * metered tab and an entitlements URL, and openMeteredArticle opens that tab through the group's
 * tab list and taps an article. The test then swipes article by article: each metered one is
 * covered by an overlay WebView, tagged with an MraidWebViewWrapper, on the shown pager page, and
 * following its callback link spends a free article. The remaining count is read from the label
 * text. Once none are left, the paywall appears in m_overlay_container instead.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: the metered tab's articles (the config's meter: 3 free articles a month): the tapped
 * one spends a free article, the ones swiped to open under the meter overlay, whose link spends one,
 * and the fourth gets the paywall.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewsMeterTest {

    @Test
    public void freeArticlesAreCountedThenThePaywallCovers() throws Exception {
        ContentServer server = fi.selbenix.maggio.library.ui.StartSupport.serve(paywallData());
        try {
            NewsArticleActivity reader = openMeteredArticle(StartChainTest.startLibrary(), "Puun vienti kasvaa");
            // The tapped article spends the first of the month's 3 free articles; the next ones are covered
            // by the meter overlay until its link spends one.
            MainLooper.runUntil(() -> StartNewsListTest.findText(reader.getWindow().getDecorView(), "2 maksutonta artikkelia jäljellä") != null, 10_000);
            assertNull(overlay(reader));
            // left counts down 2, 1: each swipe opens an article under the overlay, and following
            // the overlay's callback spends one, after which the overlay goes and the label shows
            // left - 1.
            for (int left = 2; left > 0; left--) {
                swipe(reader);
                WebView overlay = StartNewsArticleTest.await(() -> overlay(reader), 20_000);
                assertTrue(shadowOf(overlay).getLastLoadDataWithBaseURL().data.contains("maggio-callback:///ask-permission"));
                // Handing the callback URL to the overlay's client stands for a tap on its link.
                shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "maggio-callback:///ask-permission");
                // Only exactly one takes the singular wording: left = 2 gives "1 maksuton
                // artikkeli jäljellä", while left = 1 gives the plural form with 0.
                String now = left - 1 == 1 ? "1 maksuton artikkeli jäljellä" : (left - 1) + " maksutonta artikkelia jäljellä";
                MainLooper.runUntil(() -> overlay(reader) == null
                        && StartNewsListTest.findText(reader.getWindow().getDecorView(), now) != null, 10_000);
            }
            swipe(reader);
            // The fourth: no free article is left this month, and the paywall covers it.
            ViewGroup modal = reader.findViewById(R.id.m_overlay_container);
            // The paywall comes as a WebView added to m_overlay_container, not as a per-page
            // overlay; both the child and its load are polled for.
            MainLooper.runUntil(() -> modal.getChildCount() > 0 && shadowOf((WebView) modal.getChildAt(0)).getLastLoadDataWithBaseURL() != null, 20_000);
            assertTrue(shadowOf((WebView) modal.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Tilaa ja lue kaikki"));
            // While the paywall covers the article, no meter overlay sits on the shown page as
            // well.
            assertNull(overlay(reader));
        } finally {
            server.stop();
        }
    }

    /**
     * The stand-in's data as a publisher with a news paywall has it: its app config names the
     * entitlements worker (which the paywall pages need) and the metered tab "Talous" of the news
     * group, and the asset pack holds the paywall's sign-in page.
     */
    static java.nio.file.Path paywallData() throws Exception {
        java.nio.file.Path data = fi.selbenix.maggio.library.ui.StartSupport.copyOfData();
        java.nio.file.Path config = data.resolve("appdata.example/dist/appconfig/fi.keskisuomalainen.areader.json");
        org.json.JSONObject json = new org.json.JSONObject(java.nio.file.Files.readString(config));
        json.put("entitlements_worker_url", "https://appdata.example/entitlements/v1");
        org.json.JSONArray tabs = json.getJSONArray("tabs_configuration");
        org.json.JSONArray withTalous = new org.json.JSONArray();
        for (int i = 0; i < tabs.length(); i++) {
            if (tabs.getJSONObject(i).optString("identifier").equals("_settings_")) { // the special tabs come last
                withTalous.put(new org.json.JSONObject().put("identifier", "talous").put("name", "Talous").put("news_feed_config",
                        new org.json.JSONObject().put("url", "https://newsprovider.example/news/feeds/talous.json")));
            }
            withTalous.put(tabs.get(i));
        }
        json.put("tabs_configuration", withTalous);
        org.json.JSONArray groups = json.getJSONArray("tab_groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("name").equals("Uutiset")) {
                groups.getJSONObject(i).getJSONArray("tabs").put("talous");
            }
        }
        java.nio.file.Files.writeString(config, json.toString());
        java.nio.file.Files.copy(data.resolve("appdata.example/paywall/sign-in.html"), data.resolve("appdata.example/assetpacks/ksml/sign-in.html"));
        return data;
    }

    /** Opens the news group's metered tab "Talous" from its tab list, then the article titled title. */
    static NewsArticleActivity openMeteredArticle(LibraryActivity library, String title) {
        BottomNavigationView bar = library.findViewById(R.id.m_bottom_navigation_bar);
        StartNewsListTest.showGroup(bar, "Uutiset");
        View root = library.getWindow().getDecorView();
        View[] entry = new View[1];
        MainLooper.runUntil(() -> {
            View group = shown(root, R.id.m_tabs_menu_drawer);
            RecyclerView list = group == null ? null : group.findViewById(R.id.m_tabs_toc_list_view);
            // The list may still be null while the drawer builds; if several entries match, the
            // last one is kept.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.m_tab_entry_title_label);
                if (label != null && "Talous".contentEquals(label.getText())) {
                    entry[0] = list.getChildAt(i);
                }
            }
            return entry[0] != null;
        }, 20_000);
        // The drawer is looked up again as the shown one, and its toc button opens the tab list
        // before the entry is clicked.
        shown(root, R.id.m_tabs_menu_drawer).findViewById(R.id.m_tabs_toc_button).performClick();
        entry[0].performClick();
        TextView[] item = new TextView[1];
        MainLooper.runUntil(() -> (item[0] = StartNewsListTest.findText(library.getWindow().getDecorView(), title)) != null, 30_000);
        View cell = item[0];
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        NewsArticleActivity reader = Robolectric.buildActivity(NewsArticleActivity.class, intent).setup().get();
        MainLooper.runUntil(() -> !StartNewsArticleTest.loaded(reader).isEmpty(), 20_000);
        return reader;
    }

    /** A swipe to the next article, with the frames that draw the pager until it settles there. */
    private static void swipe(NewsArticleActivity reader) {
        ViewPager pager = StartNewsArticleTest.find(reader.findViewById(R.id.m_articles_swiperview_container), ViewPager.class);
        StartNewsArticleTest.swipe(pager);
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    /** The meter or paywall overlay over the page that the swiper shows, or null. */
    static WebView overlay(NewsArticleActivity reader) {
        ViewPager pager = StartNewsArticleTest.find(reader.findViewById(R.id.m_articles_swiperview_container), ViewPager.class);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (!((ViewPager.LayoutParams) child.getLayoutParams()).isDecor && child.getLeft() - pager.getScrollX() == 0) {
                return tagged(child);
            }
        }
        return null;
    }

    /** The shown view of the id in the tree (each tab group has its own tab list), or null. */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The MraidWebViewWrapper tag marks the overlay WebViews and sets them apart from the
     * article's own WebView; the search is depth-first and returns the first match.
     */
    private static WebView tagged(View view) {
        if (view instanceof WebView && view.getTag() instanceof MraidWebViewWrapper) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = tagged(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
