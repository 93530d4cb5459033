/*
 * Runs the login helper's authenticate request against a local HTTP server whose single handler
 * answers with the status and body the test set last. It then checks the result type and what the
 * user profile stores. authenticate sets those fields, builds a service provider whose helpers
 * point at the local server, and waits on the main looper for the callback. JUnit makes a new
 * instance for each test, so each test gets a fresh profile and server, and the server is closed
 * after the test.
 */
package fi.selbenix.maggio.library.login.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.internal.io.DistributionServiceHelper;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

/** The authenticate request's answers: a token, credentials kept as Basic, a refusal with or without a body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginViewServiceHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UserProfile profile = UserProfile.newInstance(context);
    private final LocalHttpServer server;
    /**
     * Written on the test thread and read by the server's handler, hence volatile.
     */
    private volatile int status;
    private volatile String body;

    public LoginViewServiceHelperTest() throws Exception {
        server = new LocalHttpServer().on("/dist/authenticate/", exchange -> LocalHttpServer.respond(exchange, status, body));
        ProductAccessInformationProvider.INSTANCE.configure(context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AuthenticationResult authenticate(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        String base = server.url("/dist/").toString();
        IDistributionServiceProvider services = new IDistributionServiceProvider() {
            @Override
            public DistributionServiceHelper newContentService() {
                // Both service kinds return one helper aimed at the local server's base path, so
                // the authenticate request reaches the registered handler.
                return new DistributionServiceHelper(base, new AppdataNetworking(context), "%s", "v4/");
            }

            @Override
            public DistributionServiceHelper newPublicService(String etag) {
                return newContentService();
            }
        };
        AuthenticationResult[] result = new AuthenticationResult[1];
        new LoginViewServiceHelper(new AppdataNetworking(context), ProductAccessInformationProvider.INSTANCE, services)
                .performAuthenticationRequest("anna", "s3", profile, r -> result[0] = r);
        MainLooper.runUntil(() -> result[0] != null, 20_000);
        return result[0];
    }

    @Test
    public void refusalsAreUnauthorizedOnlyWithABody() throws Exception {
        // A 401 with a body counts as unauthorized and passes the body on. A 401 with an empty
        // body and a 403 both count as plain errors.
        AuthenticationResult refused = authenticate(401, "{\"error\":\"E_INVALID_CREDENTIALS\"}");
        assertEquals(AuthenticationResult.ResultType.UNAUTHORIZED, refused.resultType);
        assertEquals("{\"error\":\"E_INVALID_CREDENTIALS\"}", refused.errorJson);
        assertEquals(AuthenticationResult.ResultType.ERROR, authenticate(401, "").resultType);
        assertEquals(AuthenticationResult.ResultType.ERROR, authenticate(403, "{}").resultType);
        // No refusal stores an authorization.
        assertNull(profile.getAuthorization());
    }

    @Test
    public void tokenIsStoredElseTheCredentials() throws Exception {
        // A 200 whose body is not JSON still succeeds, and the profile keeps the credentials as a
        // Basic authorization value.
        assertEquals(AuthenticationResult.ResultType.SUCCESS, authenticate(200, "not json").resultType);
        assertEquals(NetworkUtils.encodeBasicAuthorization("anna", "s3"), profile.getAuthorization());

        // A body with a token replaces the stored credentials with the prefixed token and records
        // the user name that was sent.
        authenticate(200, "{\"maggio_bearer_token\":\"T1\",\"product_access\":[{\"product_tag\":\"p\"}]}");
        assertEquals("MaggioBearer T1", profile.getAuthorization());
        assertEquals("anna", profile.getUserName());
    }
}
