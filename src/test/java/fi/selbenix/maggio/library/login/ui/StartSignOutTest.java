/*
 * Signs in through the locked issue and waits for it to open and download, then presses the
 * sign-out button and checks what follows. Sign-out starts a WebViewActivity on the logout URL,
 * clears the profile's authorization and deletes the downloaded issue directory. It also refetches
 * entitlements with no user, which locks the issue again. `showPageWith` finds the visible
 * ViewPager and flips through its pages until the requested view is shown; `find` supplies the
 * pager with a depth-first search of the view tree.
 */
package fi.selbenix.maggio.library.login.ui;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.LOCKED_ISSUE;
import static fi.selbenix.maggio.library.login.ui.SignInSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: signed in with the locked issue downloaded, the user signs out on the settings
 * page: the authorization and the downloaded issue go, the logout page opens, and the issue is locked again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSignOutTest {

    @Test
    public void signOutLocksTheIssueAgain() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            Intent signIn = SignInSteps.tapLockedIssue(library);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
            SignInSteps.fill(login, "tilaaja", "salasana1");
            SignInSteps.click(login.mTopButtonView, "Kirjaudu");
            MainLooper.runUntil(login::isFinishing, 20_000);
            shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            await(() -> SignInSteps.reader(library));
            // The File is taken while the issue is downloaded, so the same path can be checked for
            // removal after sign-out.
            java.io.File downloaded = IssueDownloader.INSTANCE.mIssues.get(LOCKED_ISSUE).getBasePath();
            assertTrue(downloaded.isDirectory());

            showPageWith(library, R.id.sign_out_button).performClick();
            // `getNextStartedActivity` gives null until an activity has been started, so it can
            // serve directly as the `await` condition.
            Intent logout = await(() -> shadowOf(library).getNextStartedActivity());
            assertEquals(WebViewActivity.class.getName(), logout.getComponent().getClassName());
            assertEquals("https://appdata.example/account/logout/", logout.getStringExtra("url"));
            assertFalse(UserProfile.newInstance(library).isAuthenticated());
            // The lambda is inverted for `await`: it gives null while the directory still exists
            // and true once it is gone.
            await(() -> downloaded.exists() ? null : true);
            // The entitlements are fetched again, for nobody.
            await(() -> DistEntitlementsProviderHolder.distEntitlementsProvider
                    .accessToIssue(library.mIssueCatalog.issue(LOCKED_ISSUE)) == IssueAccess.NO_ACCESS ? true : null);
            // Only the newest recorded request is checked, so the entitlements fetch for nobody
            // must be the last thing the server saw.
            assertTrue(SignInResponder.RECEIVED.get(SignInResponder.RECEIVED.size() - 1).endsWith("for nobody"));
            assertNotNull(SignInSteps.tapLockedIssue(library));
        } finally {
            server.stop();
        }
    }

    /** Swipes the current tab group's pages until one shows the view; returns it. */
    public static View showPageWith(LibraryActivity library, int id) {
        ViewPager pager = await(() -> find(library.getWindow().getDecorView(), ViewPager.class));
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Switching without smooth scrolling and then idling the main looper lets the new page
            // attach and lay out before `findViewById`.
            pager.setCurrentItem(i, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View view = library.findViewById(id);
            // `findViewById` can return a view that is present but hidden; `isShown` also requires
            // every ancestor to be visible.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        // Every page was tried. The resource entry name makes the failure message readable instead
        // of showing a raw id.
        throw new AssertionError("no page shows " + library.getResources().getResourceEntryName(id));
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type that is
     * shown. The loop condition tests `instanceof` on each pass, so a leaf view runs no iterations
     * and gives null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
