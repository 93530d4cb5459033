package fi.selbenix.maggio.library.localnews;

import static fi.selbenix.maggio.library.news.StartNewsListTest.findText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import android.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.news.StartNewsArticleTest;
import fi.selbenix.maggio.library.news.StartNewsListTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: "my news" shows the asset pack's page for no chosen feeds, then its editor; the
 * feeds saved there show merged by the asset pack's merge script, and the choice stays for the next
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLocalNewsTest {

    @Test
    public void chosenFeedsShowMergedAndStay() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            chooseFeedsAndRestart();
        } finally {
            server.stop();
        }
    }

    /** The steps of the test, from the start, on the stand-in that runs; gives the next activity's "my news" tab. */
    static View chooseFeedsAndRestart() throws Exception {
        LibraryActivity library = StartChainTest.startLibrary();
        Intent started = library.getIntent();
        View tab = showMyNews(library);
        WebView page = awaitPage(tab, "Et ole vielä valinnut uutisia.");
        // The page's link opens the editor, which lists the feeds to pick.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "maggio-callback:///local_feed_editor");
        String editor = html(awaitPage(tab, "<h1>Valitse uutisesi</h1>"));
        assertTrue(editor, editor.contains("value=\"kotimaa\"") && editor.contains("value=\"urheilu\""));

        // The page's save button posts the choice to the app and closes the editor.
        LocalNewsEditorJavascriptInterface bridge = (LocalNewsEditorJavascriptInterface) shadowOf(page).getJavascriptInterface("RichieAndroidPaywallJSI");
        bridge.postMessage("{\"name\": \"save_local_feed_id_list\", \"payload\": {\"feed_id_list\": [\"urheilu\", \"kotimaa\"]}}");
        MainLooper.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(library).contains("richie.local_feed_id_list"), 10_000);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "maggio-callback:///skip-screen");
        // Both feeds' articles in one list, newest first: the sports article of 8.15 before the storm of 7.30.
        awaitTitles(tab, "Hiihtokausi alkaa Laajavuoressa", "Myrsky kaatoi puita Jyväskylässä");

        // The next activity (as after a restart) reads the saved choice and shows the list, no editor.
        LibraryActivity again = Robolectric.buildActivity(LibraryActivity.class, started).setup().get();
        MainLooper.runUntil(() -> ((BottomNavigationView) again.findViewById(R.id.m_bottom_navigation_bar)).getMenu().size() > 0, 60_000);
        View kept = showMyNews(again);
        awaitTitles(kept, "Hiihtokausi alkaa Laajavuoressa", "Myrsky kaatoi puita Jyväskylässä");
        return kept;
    }

    private static View showMyNews(LibraryActivity library) {
        StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Omat uutiset");
        View[] content = new View[1];
        MainLooper.runUntil(() -> (content[0] = library.findViewById(R.id.m_local_news_content)) != null && content[0].isShown(), 20_000);
        return content[0];
    }

    private static WebView awaitPage(View tab, String text) {
        WebView[] page = new WebView[1];
        MainLooper.runUntil(() -> (page[0] = StartNewsArticleTest.find(tab, WebView.class)) != null && html(page[0]).contains(text), 20_000);
        return page[0];
    }

    private static String html(WebView page) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(page).getLastLoadDataWithBaseURL();
        return load == null ? "" : load.data;
    }

    /** Waits until the list shows the first title above the second. */
    private static void awaitTitles(View tab, String first, String second) {
        MainLooper.runUntil(() -> {
            View a = findText(tab, first);
            View b = findText(tab, second);
            return a != null && b != null && top(a) < top(b);
        }, 30_000);
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
}
