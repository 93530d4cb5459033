/*
 * Creates bookmarks for two users on the service over plain HTTP, as another device would. It then
 * signs in within the app as the user whose tokens expire after 2 seconds, waits past that expiry,
 * and opens the bookmarks tab. The test checks that only that user's bookmark shows. It also
 * checks that the recorded requests include a refused bookmark request, a token refresh and a
 * successful request for that user. The app learns of the bookmarks only from the service, because
 * the helper never goes through the app.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.BookmarkResponder;
import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.login.ui.SignInSteps;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/**
 * From the start: the bookmarks tab shows the signed-in user's bookmarks that the bookmark service
 * holds (here saved from another device), not another user's; an expired token is refreshed and the
 * list asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBookmarkSyncTest {

    /** What another device of the user does: signs in, then bookmarks a page on the service. */
    private static void bookmarkElsewhere(String user, String password, String description) throws Exception {
        // Signs in with HTTP Basic credentials, user:password in UTF-8 and Base64, and reads the
        // bearer token from the JSON answer.
        HttpURLConnection signIn = (HttpURLConnection) new URL("https://appdata.example/dist/ksml/authenticate/").openConnection();
        signIn.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        String token = new JSONObject(new String(signIn.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("maggio_bearer_token");
        HttpURLConnection post = (HttpURLConnection) new URL("https://appdata.example/bookmarks/v1").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The bookmark request carries the token under the MaggioBearer scheme, and its body names
        // page 2 of the free issue.
        post.setRequestProperty("Authorization", "MaggioBearer " + token);
        try (OutputStream out = post.getOutputStream()) {
            out.write(new JSONObject().put("description", description).put("issue_uuid", FREE).put("page_number", 2)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // 201 is HTTP Created; any other code fails the test, because then the later listing has
        // nothing to show.
        assertEquals(201, post.getResponseCode());
    }

    @Test
    public void theUsersOwnBookmarksComeFromTheServiceWithARefreshedToken() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            bookmarkElsewhere("lyhyt", "salasana3", "Lyylin sivu");
            bookmarkElsewhere("tilaaja", "salasana1", "Tiinan sivu");
            LibraryActivity library = openEpaper();
            LoginActivity login = SignInSteps.openSignIn(library);
            SignInSteps.fill(login, "lyhyt", "salasana3"); // a user whose tokens last 2 seconds
            SignInSteps.click(login.mTopButtonView, "Kirjaudu");
            await(login::isFinishing);
            // Sleeps on the real clock past the 2-second token lifetime, so the app's first
            // bookmark request goes out with an expired token.
            Thread.sleep(2500);

            // Index 4 is the last of the five tabs, the one listing bookmarks.
            showTab(library, 4);
            await(() -> texts(library.getWindow().getDecorView()).contains("Lyylin sivu"));
            // The other user's bookmark must stay out, which shows that the list is asked for per
            // user.
            assertFalse(texts(library.getWindow().getDecorView()).contains("Tiinan sivu"));
            // Each check only needs the entry to be present, not in a given order; the recorded
            // list is the message, so a failure shows every request.
            assertTrue(BookmarkResponder.RECEIVED.toString(), BookmarkResponder.RECEIVED.contains("GET for null 403"));
            assertTrue(SignInResponder.RECEIVED.contains("POST /auth/v1/refreshtoken"));
            assertTrue(BookmarkResponder.RECEIVED.contains("GET for lyhyt 200"));
        } finally {
            server.stop();
        }
    }
}
