/*
 * Runs a BookmarksProvider against a local HTTP server at /bookmarks. GET returns the list field,
 * and any other method returns editStatus. Each test starts from saved_bookmarks in the default
 * preferences holding A1 and B2, while the server's list holds C3 and B2. The first test checks
 * that pending additions and deletions merge into what is shown, until the server's list replaces
 * it and is saved. The second checks that a refused deletion is reverted. shown renders each
 * bookmark as its description followed by its page number.
 */
package fi.selbenix.maggio.library.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

/**
 * How the bookmarks shown merge the last list saved from the service with the additions and
 * deletions still on their way, and what the service's answers do to them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarksProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private final LocalHttpServer server;
    /** The service's answer to edits, and its list. */
    private volatile int editStatus = 201;
    private volatile String list = "{\"bookmarks\": [{\"description\": \"C\", \"issue_uuid\": \"i\", \"page_number\": 3},"
            + " {\"description\": \"B\", \"issue_uuid\": \"i\", \"page_number\": 2}]}";

    public BookmarksProviderTest() throws Exception {
        // Any method other than GET gets editStatus with an empty body.
        server = new LocalHttpServer().on("/bookmarks", exchange -> LocalHttpServer.respond(exchange,
                exchange.getRequestMethod().equals("GET") ? 200 : editStatus,
                exchange.getRequestMethod().equals("GET") ? list : ""));
        // Written synchronously with commit before any provider is built, so each provider starts
        // from A1 and B2.
        preferences.edit().putString("saved_bookmarks", "[{\"description\": \"A\", \"issue_uuid\": \"i\", \"page_number\": 1},"
                + " {\"description\": \"B\", \"issue_uuid\": \"i\", \"page_number\": 2}]").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Each call builds a new provider over the same preferences, so a second one shows what was
     * saved. The token refresher's id supplier returns a fixed string.
     */
    private BookmarksProvider provider() throws Exception {
        UserProfile profile = UserProfile.newInstance(context);
        profile.setTokenAuthorization("token");
        AppdataNetworking queue = new AppdataNetworking(context);
        return new BookmarksProvider(server.url("/bookmarks"), queue, preferences, profile,
                new AuthorizationTokenRefresher(queue, profile, () -> "id"));
    }

    private static List<String> shown(BookmarksProvider provider) {
        List<String> descriptions = new ArrayList<>();
        for (Bookmark bookmark : provider.getLastBookmarks()) {
            descriptions.add(bookmark.getDescription() + bookmark.getPageNumber());
        }
        return descriptions;
    }

    @Test
    public void editsOnTheirWayMergeIntoTheSavedListUntilTheServiceListReplacesIt() throws Exception {
        BookmarksProvider provider = provider();
        assertEquals(List.of("A1", "B2"), shown(provider));

        int[] finished = new int[1];
        // finished counts successful callbacks: a success adds 1 and a failure adds 0.
        provider.addBookmark(3, "C", "i", success -> finished[0] += success ? 1 : 0);
        provider.removeBookmark(1, "i", success -> finished[0] += success ? 1 : 0);
        // Additions first, deletions hidden, while the service hasn't answered.
        assertEquals(List.of("C3", "B2"), shown(provider));
        // Trace: the saved list is A1, B2; adding C3 puts it first, and removing page 1 hides A1,
        // giving C3, B2.
        assertTrue(provider.isPageBookmarked(3, "i"));
        assertFalse(provider.isPageBookmarked(1, "i"));

        // Once both are done, the service's list comes and is saved for the next start.
        MainLooper.runUntil(() -> finished[0] == 2 && preferences.getString("saved_bookmarks", "").contains("\"C\""), 10_000);
        assertEquals(List.of("C3", "B2"), shown(provider));
        // A new provider starts from the preferences, so the same output shows the service's list
        // was saved.
        assertEquals(List.of("C3", "B2"), shown(provider()));
    }

    @Test
    public void aDeletionTheServiceRefusesBringsTheBookmarkBack() throws Exception {
        // Every edit is now answered with 500, so the deletion fails.
        editStatus = 500;
        BookmarksProvider provider = provider();
        provider.removeBookmark(1, "i", success -> { });
        // Hidden at once, before the server answers.
        assertFalse(provider.isPageBookmarked(1, "i"));
        // Polls until the failed deletion is undone.
        MainLooper.runUntil(() -> provider.isPageBookmarked(1, "i"), 10_000);
        // At this point the shown list is the saved A1, B2 again, not the service's C3, B2.
        assertEquals(List.of("A1", "B2"), shown(provider));
    }
}
