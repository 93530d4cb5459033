/*
 * Signs in from a locked issue as a user who is given no entitlement, returns the login result to
 * the library, and checks that the issue does not open. There is no positive event to wait for, so
 * the test waits for the `download_info` request, which shows the library acted on the result. It
 * then lets five more seconds of looper clock pass before asserting that no reader is shown and
 * that the entitlements provider reports NO_ACCESS for the issue.
 */
package fi.selbenix.maggio.library.login.ui;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.click;
import static fi.selbenix.maggio.library.login.ui.SignInSteps.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.IssueResponder;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/** From the start: a user whose data gives no entitlement signs in, and the locked issue stays locked. */
@RunWith(RobolectricTestRunner.class)
public class StartSignInWithoutEntitlementTest {

    @Test
    public void lockedIssueStaysLocked() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            Intent signIn = SignInSteps.tapLockedIssue(library);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
            fill(login, "vierailija", "salasana2");
            click(login.mTopButtonView, "Kirjaudu");
            MainLooper.runUntil(login::isFinishing, 20_000);

            shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            // `await` stops only on a non-null value, so the lambda maps false to null.
            SignInSteps.await(() -> IssueResponder.requests.stream().anyMatch(r -> r.contains("download_info")) ? true : null);
            // `idleFor` advances the main looper clock, so a delayed opening of the reader would
            // have run before the negative check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(SignInSteps.reader(library));
            assertEquals(IssueAccess.NO_ACCESS, DistEntitlementsProviderHolder.distEntitlementsProvider
                    .accessToIssue(library.mIssueCatalog.issue(SignInSteps.LOCKED_ISSUE)));
        } finally {
            server.stop();
        }
    }
}
