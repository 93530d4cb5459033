/*
 * Runs the whole bookmark path for a signed-in user. A long press in the reader's thumbnail grid
 * sends a bookmark to the service, and the bookmarks tab lists it with its thumbnail. Tapping it
 * opens the reader on that page, and the delete toolbar removes it. The helpers read and back move
 * between the library and a reader by stopping and restarting the controller that
 * StartChainTest.startLibrary kept, so they are called in pairs. The service's per-user map
 * BookmarkResponder.BOOKMARKS is read directly to check what the app sent, including on an issue
 * whose slot ad follows the cover.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contentserver.BookmarkResponder;
import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.login.ui.SignInSteps;
import fi.selbenix.maggio.library.ui.BookmarksAdapter;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.view.PageView;

/**
 * From the start, signed in: a long press on a page of the reader's thumbnail grid bookmarks it on
 * the bookmark service; the bookmarks tab lists it and opens the issue on that page; deleting it
 * there removes it. On the Viikkolehti issue, whose slot ad stands after the cover, the service
 * gets the issue's own page number, and the bookmark opens that page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBookmarksTest {

    /** The reader that the library started comes over it. */
    private static IssueReadingActivity read(Intent intent) {
        // Stops the library before the reader is created, as when a new activity covers it; back
        // restarts it.
        StartChainTest.libraryController.pause().stop();
        return openReader(intent);
    }

    /** The user leaves the reader for the library. */
    private static void back(IssueReadingActivity reader) {
        // Finishes the reader, then takes the library through restart, start and resume, the order
        // in which a stopped activity comes back to the front.
        reader.finish();
        StartChainTest.libraryController.restart().start().resume();
    }

    /** Long-presses the page of the reader's thumbnail grid that the test picks. */
    private static void longPressInGrid(IssueReadingActivity reader, Predicate<PageViewModel> test) {
        reader.findViewById(R.id.show_thumbnail_grid_button).performClick();
        // The grid appears only after the button click, and its cells are added after it exists,
        // so both are awaited before the lookup.
        await(() -> reader.findViewById(R.id.thumbnail_grid_view) != null);
        GridView grid = reader.findViewById(R.id.thumbnail_grid_view);
        await(() -> grid.getChildCount() > 0);
        // get(0) takes the first matching page cell, so the predicate must match a cell the grid
        // has created.
        find(grid, v -> v instanceof PageView && test.test(((PageView) v).getPage())).get(0).performLongClick();
    }

    /** The bookmarks tab's list, once it shows the text. */
    private static RecyclerView bookmarksShowing(LibraryActivity library, String text) {
        showTab(library, 4);
        // The bookmarks list is picked out as the RecyclerView whose adapter is a
        // BookmarksAdapter.
        RecyclerView bookmarks = (RecyclerView) find(library.getWindow().getDecorView(),
                v -> v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof BookmarksAdapter).get(0);
        await(() -> texts(bookmarks).contains(text));
        return bookmarks;
    }

    /** Taps the issue or bookmark and opens the reader that the library starts. */
    private static IssueReadingActivity openReaderByTap(LibraryActivity library, View item) {
        item.performClick();
        Intent[] started = new Intent[1];
        // Polls until SignInSteps.reader gives a non-null intent, taken as the reader the tap
        // started.
        await(() -> (started[0] = SignInSteps.reader(library)) != null);
        IssueReadingActivity opened = read(started[0]);
        // The reader is ready to be checked once its pages fragment has a current page.
        await(() -> opened.mPagesFragment.getCurrentPage() != null);
        return opened;
    }

    /** Taps a button that the user sees and can press. */
    private static void tap(View button) {
        // Asserting first makes a click on a hidden or disabled button fail the test, since
        // performClick alone would not show that.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
    }

    @Test
    public void aBookmarkedPageIsListedOpensAndIsDeleted() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            LoginActivity login = SignInSteps.openSignIn(library);
            SignInSteps.fill(login, "tilaaja", "salasana1");
            SignInSteps.click(login.mTopButtonView, "Kirjaudu");
            await(login::isFinishing);
            // Takes that intent off the queue, so the later wait for the reader's intent cannot
            // pick it up.
            org.robolectric.Shadows.shadowOf(library).getNextStartedActivity(); // the sign-in's start

            IssueReadingActivity reader = read(downloadFreeIssue(library));
            // Index 2 is the third page; the service stores page_number 3, so the stored number
            // counts from 1.
            longPressInGrid(reader, page -> page.getIndexInIssue() == 2);
            // The map gets the user's entry when the service receives the bookmark; a size of 1
            // waits for exactly this one.
            await(() -> BookmarkResponder.BOOKMARKS.containsKey("tilaaja") && BookmarkResponder.BOOKMARKS.get("tilaaja").size() == 1);
            List<JSONObject> stored = BookmarkResponder.BOOKMARKS.get("tilaaja");
            assertEquals(FREE + " 3", stored.get(0).optString("issue_uuid") + " " + stored.get(0).optInt("page_number"));
            // The app takes the service's list once its request is done.
            BookmarksProvider provider = BookmarksProviderHolder.INSTANCE.bookmarksProvider();
            // Waits for the provider's copy to include the thumbnail URL, so the list built after
            // returning to the library can load the image.
            await(() -> provider.getLastBookmarks() != null && provider.getLastBookmarks().size() == 1
                    && provider.getLastBookmarks().get(0).getThumbnailUrl() != null);
            back(reader);

            // The bookmarks tab lists the page.
            RecyclerView bookmarks = bookmarksShowing(library, "Kotimaa");
            // The adapter counts two items for one bookmark, with the bookmark at position 1,
            // which every getChildAt(1) below relies on.
            assertEquals(2, bookmarks.getAdapter().getItemCount());
            // with the page's image from the service's thumbnail_url
            await(() -> {
                ImageView thumbnail = bookmarks.getChildAt(1).findViewById(R.id.m_image);
                // The image is treated as loaded when it is a bitmap 240 pixels wide, the width
                // the test expects of the service's thumbnail.
                return thumbnail.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 240;
            });

            // Tapping it opens the issue on that page.
            IssueReadingActivity opened = openReaderByTap(library, bookmarks.getChildAt(1));
            // The reader opens on index 2, the page that was long-pressed.
            assertEquals(2, opened.mPagesFragment.getCurrentPage().getIndexInIssue());
            back(opened);

            // Deleting it removes it from the service and the list.
            View page = (View) bookmarks.getParent().getParent();
            // The toolbar is found in the view two levels above the list.
            View toolbar = page.findViewById(R.id.m_delete_items_toolbar);
            // Deleting takes three steps: enter selection, select the bookmark row, then confirm
            // with the delete button.
            tap(toolbar.findViewById(R.id.m_toolbar_delete_items_button));
            bookmarks.getChildAt(1).performClick();
            tap(toolbar.findViewById(R.id.m_toolbar_delete_items_delete_button));
            // The list empties at once; the empty message follows the service's reload.
            await(() -> stored.isEmpty() && bookmarks.getAdapter().getItemCount() == 0
                    && page.findViewById(android.R.id.empty).isShown());

            // Viikkolehti: the cover, the slot's ad, then the issue's second page, which goes to the
            // service as page 2 and opens from the bookmark, the slot's ad still before it.
            showTab(library, 0);
            IssueReadingActivity weekly = openReaderByTap(library, latestIssues(library).getChildAt(1));
            // Index 1, right after the cover, holds a page with a slot ad flight.
            assertTrue(weekly.mIssue.getPage(1).getSlotAdFlight() != null);
            // The page is chosen by its title; the service must then get 2, the issue's own number
            // for its second page, and not a count that includes the ad.
            longPressInGrid(weekly, p -> "Paikalliset".equals(p.getTitle()));
            // stored is the list read from the map earlier; after the delete emptied it, one entry
            // means the new bookmark has arrived.
            await(() -> stored.size() == 1);
            assertEquals(weekly.mIssue.getGuid() + " 2", stored.get(0).optString("issue_uuid") + " " + stored.get(0).optInt("page_number"));
            back(weekly);
            IssueReadingActivity second = openReaderByTap(library, bookmarksShowing(library, "Paikalliset").getChildAt(1));
            // After the reopen the ad still follows the cover, and the page shown is the
            // bookmarked one, checked by title.
            assertTrue(second.mIssue.getPage(1).getSlotAdFlight() != null);
            assertEquals("Paikalliset", second.mPagesFragment.getCurrentPage().getTitle());
        } finally {
            server.stop();
        }
    }
}
