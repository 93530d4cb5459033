/*
 * Shows the services group from the bottom bar and searches the tab container for a shown WebView
 * whose last loaded URL contains /services/. It checks that the full URL has the app id, the OS
 * and the source appended as query values. It then reads that URL over the network from the
 * running content server and compares the bytes with the file in the data folder, tying the tab's
 * address to what the server actually returns.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.news.StartNewsListTest;
import fi.selbenix.testing.MainLooper;

/** From the start: a web tab loads its url_content from the stand-in, with the analytics values put into its placeholders. */
@RunWith(RobolectricTestRunner.class)
public class StartWebTabTest {
    @Test
    public void webTabLoadsItsDecoratedUrl() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            StartNewsListTest.showGroup(library.findViewById(R.id.m_bottom_navigation_bar), "Palvelut");
            String[] loaded = new String[1];
            // Polls because the tab loads its page only after the group is shown.
            MainLooper.runUntil(() -> (loaded[0] = shownUrl(library.findViewById(R.id.m_library_tabs_container))) != null, 20_000);
            String url = loaded[0];
            assertEquals("https://newsprovider.example/services/?app=fi.keskisuomalainen.areader&os=Android&from=tab", url);
            // The stand-in serves the services page at that URL.
            try (InputStream in = new URL(url).openStream()) {
                // The contentserver.data property has no default here, so Paths.get throws when it
                // is unset.
                assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("contentserver.data"), "newsprovider.example/services/index.html")), in.readAllBytes());
            }
        } finally {
            server.stop();
        }
    }

    /** The services URL that a shown WebView under view loaded, or null. */
    private static String shownUrl(android.view.View view) {
        // String.valueOf turns a null last URL into text so contains cannot throw; hidden WebViews
        // are skipped, so only the tab on screen counts.
        if (view instanceof WebView && view.isShown() && String.valueOf(shadowOf((WebView) view).getLastLoadedUrl()).contains("/services/")) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        // The instanceof check in the loop condition makes leaf views skip the loop and return
        // null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            String url = shownUrl(((android.view.ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }
}
