/*
 * Shows the news group and waits for a known headline, so the group's content is on screen before
 * the activity is recreated through the shared controller, as a rotation would do. After
 * recreation it waits until some tab fragment is visible again. It then requires the bottom bar's
 * selected item to equal that fragment's tab id, so a bar that falls back to another item while
 * the restored fragments show this group fails the test.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.ui.tabbar.TabFragment;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.news.StartNewsListTest;
import fi.selbenix.testing.MainLooper;

/** From the start: after a rotation recreates the library, the bottom bar marks the tab group that is shown. */
@RunWith(RobolectricTestRunner.class)
public class StartRecreateTest {

    @Test
    public void barMarksTheShownGroupAfterRecreation() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            BottomNavigationView bar = library.findViewById(R.id.m_bottom_navigation_bar);
            StartNewsListTest.showGroup(bar, "Uutiset");
            // The headline proves the group finished loading, so the recreation starts from a
            // group that is actually shown.
            MainLooper.runUntil(() -> StartNewsListTest.findText(library.getWindow().getDecorView(), "Myrsky kaatoi puita Jyväskylässä") != null, 30_000);

            // recreate() tears down and rebuilds the activity and returns the new instance; the
            // old library reference belongs to the destroyed activity.
            LibraryActivity recreated = StartChainTest.libraryController.recreate().get();
            MainLooper.runUntil(() -> shownTabId(recreated) != null, 30_000);
            BottomNavigationView newBar = recreated.findViewById(R.id.m_bottom_navigation_bar);
            // Integer.valueOf boxes the bar's int, so both sides are Integer objects and a null
            // tab id fails the comparison instead of throwing on unboxing.
            assertEquals(shownTabId(recreated), Integer.valueOf(newBar.getSelectedItemId()));
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the tab id of the first non-hidden TabFragment among the manager's top-level
     * fragments, or null while none is visible; child fragments are not searched.
     */
    private static Integer shownTabId(LibraryActivity library) {
        for (Fragment fragment : library.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabFragment && !fragment.isHidden()) {
                return ((TabFragment) fragment).getTabId();
            }
        }
        return null;
    }
}
