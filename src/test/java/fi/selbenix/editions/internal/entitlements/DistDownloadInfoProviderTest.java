/*
 * Tests how DistDownloadInfoProvider handles JWT answers. A local server answers /info/ requests
 * with a status chosen by the Authorization header and a fixed download-info body. A fake
 * JwtProvider issues "j1", "j2" and so on, one per provideValidJwt call. With j1 answered 401 and
 * j2 answered 200, the provider must fetch a new token once and parse the body. With j1 answered
 * 403, it must report the issue as not entitled and make no further request. request() calls
 * downloadInfo and runs the main looper until the callback has run.
 */
package fi.selbenix.editions.internal.entitlements;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.common.KovenantInitializer;
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DistDownloadInfoProviderTest {
    private final UUID issue = UUID.randomUUID();
    /** Status the server answers for each JWT. */
    private final Map<String, Integer> statusForJwt = new ConcurrentHashMap<>();
    /**
     * Issue ids that the provider reported through jwtDoesNotProvideEntitlements.
     */
    private final List<UUID> withoutEntitlements = new ArrayList<>();
    /**
     * Number of JWTs handed out; while 0, getJwt returns null.
     */
    private int issued;
    private LocalHttpServer server;
    private DistDownloadInfoProvider provider;

    private final JwtProvider jwtProvider = new JwtProvider() {
        @Override
        public String getJwt() {
            // After two provideValidJwt calls, for example, this returns "j2".
            return issued == 0 ? null : "j" + issued;
        }

        @Override
        public void provideValidJwt(UUID entitler, Function2<? super String, ? super JwtProvider.Exception, Unit> callback) {
            issued++;
            // Calls back at once with the new token and no exception.
            callback.invoke(getJwt(), null);
        }

        @Override
        public void jwtHasExpiredOrIsInvalid() {
        }

        @Override
        public void jwtDoesNotProvideEntitlements(UUID entitler) {
            withoutEntitlements.add(entitler);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Configures Kovenant before the provider runs any of its work.
        KovenantInitializer.INSTANCE.configureKovenant();
        statusForJwt.put("Bearer j1", 401);
        statusForJwt.put("Bearer j2", 200);
        // Status is looked up by the exact "Bearer j<n>" header value; the body is the same for
        // every request.
        server = new LocalHttpServer().on("/info/", exchange -> LocalHttpServer.respond(exchange,
                statusForJwt.get(exchange.getRequestHeaders().getFirst("Authorization")),
                "{\"archive_url\":\"https://cdn.example/a.tar\",\"metadata_url\":\"https://cdn.example/m.json\","
                        + "\"variant_name\":\"phone\",\"metadata_version\":2,\"package_version\":3,"
                        + "\"iv\":\"0a\",\"key\":\"0b\",\"source_iv\":null}"));
        // The accepted variants "phone" and "tablet" are expected in the query as
        // accepted_variants=phone,tablet.
        provider = new DistDownloadInfoProvider(server.url("/info"), EditionsDownloadInfoUrlType.EDITIONS,
                new AppdataNetworking(RuntimeEnvironment.getApplication()), jwtProvider, null, null,
                new String[] {"phone", "tablet"});
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Object[] request() {
        // Slot 0 receives the info and slot 2 the error.
        Object[] result = new Object[3];
        boolean[] done = new boolean[1];
        provider.downloadInfo(issue.toString(), false, (info, exception, error) -> {
            result[0] = info;
            result[2] = error;
            done[0] = true;
        });
        // Runs the main looper until the callback has run, for up to 20 s.
        MainLooper.runUntil(() -> done[0], 20000);
        return result;
    }

    @Test
    public void anExpiredJwtIsReplacedOnceAndTheInfoParsed() throws IOException {
        Object info = request()[0];

        // Two tokens were issued: j1 was answered with 401 and j2 was accepted.
        assertEquals(2, issued);
        // The second request, made with j2, asks for the issue id plus ".json" under /info/.
        assertEquals("/info/" + issue + ".json", server.requests.get(1).getRequestURI().getPath());
        assertEquals("accepted_variants=phone,tablet", server.requests.get(1).getRequestURI().getQuery());
        assertEquals(new DistDownloadInfo(new URL("https://cdn.example/a.tar"), new URL("https://cdn.example/m.json"),
                "phone", 2, 3, "0a", "0b", null), info);
    }

    @Test
    public void aJwtWithoutEntitlementsIsReportedAndNotRetried() {
        statusForJwt.put("Bearer j1", 403);

        // A 403 maps to NO_ENTITLEMENTS; the issue is reported once, and the single request shows
        // no retry with a new token.
        assertEquals(DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS, request()[2]);
        assertEquals(Collections.singletonList(issue), withoutEntitlements);
        assertEquals(1, server.requests.size());
    }
}
