/*
 * Checks that choosing the news group in the bottom bar lists an article title from the served
 * feed and that the server received the feed request. It also holds showGroup and findText, which
 * the other news tests use to select a group by title and to find visible text by walking the view
 * tree.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.NewsResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/** From the start: the news tab group lists the articles of the stand-in's feed. */
@RunWith(RobolectricTestRunner.class)
public class StartNewsListTest {

    @Test
    public void newsTabListsTheFeedsArticles() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            BottomNavigationView bar = library.findViewById(R.id.m_bottom_navigation_bar);
            // Selects the menu item at index 2 by position, so this test assumes that the news
            // group is the bar's third item.
            bar.setSelectedItemId(bar.getMenu().getItem(2).getItemId());
            MainLooper.runUntil(() -> findText(library.getWindow().getDecorView(), "Myrsky kaatoi puita Jyväskylässä") != null, 30_000);
            // NewsResponder.RECEIVED lists the requests the server saw, which shows that the list
            // came from this feed fetch.
            assertTrue(NewsResponder.RECEIVED.contains("/news/feeds/kotimaa.json"));
        } finally {
            server.stop();
        }
    }

    /** Taps the tab bar's item titled title. */
    public static void showGroup(BottomNavigationView bar, String title) {
        for (int i = 0; i < bar.getMenu().size(); i++) {
            if (title.contentEquals(bar.getMenu().getItem(i).getTitle())) {
                bar.setSelectedItemId(bar.getMenu().getItem(i).getItemId());
            }
        }
    }

    /** The shown TextView whose text is text, or null. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
