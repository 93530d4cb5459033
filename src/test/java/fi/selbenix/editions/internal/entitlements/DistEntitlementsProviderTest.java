/*
 * Tests how DistEntitlementsProvider turns an /auth answer into access decisions. A local server
 * returns one authorization with blob B1, a single granted guid, and product p limited to one date
 * range, under a status the test can change. The provider is built with null-returning suppliers
 * and a counting sign-out callback. A listener counts update and failure notifications, which the
 * tests use to know when a refresh has ended. entry() builds catalog issues from a chosen product,
 * publish time, free flag and guid.
 */
package fi.selbenix.editions.internal.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.KovenantInitializer;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DistEntitlementsProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UUID granted = UUID.randomUUID();
    /**
     * volatile so a change made by the test is seen by the server handler, whichever thread it
     * runs on.
     */
    private volatile int status = 200;
    /**
     * The number of times the sign-out callback passed to the provider has run.
     */
    private int cleared;
    private int updates;
    private int failures;
    private LocalHttpServer server;
    private DistEntitlementsProvider provider;

    @Before
    public void setUp() throws IOException {
        KovenantInitializer.INSTANCE.configureKovenant();
        ProductAccessInformationProvider.INSTANCE.configure(context);
        server = new LocalHttpServer().on("/auth", exchange -> LocalHttpServer.respond(exchange, status,
                "{\"authorization\":{\"blob\":\"B1\",\"expires\":\"2100-01-01T00:00:00Z\",\"entitlements\":{"
                        + "\"guids\":[\"" + granted + "\"],\"products\":[{\"product_tag\":\"p\",\"ranges\":"
                        + "[{\"from\":\"2020-01-01T00:00:00Z\",\"to\":\"2020-12-31T00:00:00Z\"}]}]}}}"));
        // The first two suppliers always give null. The third is counted in cleared, and the
        // refused-entitlements test expects it to run exactly once.
        provider = new DistEntitlementsProvider(() -> null, () -> null, () -> {
            cleared++;
            return Unit.INSTANCE;
        }, null, server.url("/auth"), new AppdataNetworking(context), null,
                new DistAuthorizationResponseProcessor(context.getSharedPreferences("auth", 0), null, null, null),
                new File(context.getFilesDir(), "issues_authorization.json"), UiThreadExecutor.INSTANCE,
                Executors.newSingleThreadExecutor());
        provider.addAccessInformationUpdatesListener(new IssueAccessInformationProvider.Listener() {
            @Override
            public void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider p) {
                updates++;
            }

            @Override
            public void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider p, Exception error) {
                failures++;
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Only the guid, product tag, publish time and free flag vary; the cover size is fixed.
     */
    private static MaggioIssue entry(String productTag, String publishedAt, boolean free, UUID guid) {
        RemoteIssue issue = new RemoteIssue();
        issue.guid = guid.toString();
        issue.productTag = productTag;
        issue.publishedAt = publishedAt;
        issue.isAvailableFree = free;
        issue.coverImageSize = new IntSize(1, 1);
        return new MaggioIssue(issue, false, false, null);
    }

    private static MaggioIssue entry(String productTag, String publishedAt) {
        return entry(productTag, publishedAt, false, UUID.randomUUID());
    }

    @Test
    public void grantsIssuesInsideTheProductRangesOrByGuid() {
        MaggioIssue inRange = entry("p", "2020-06-01T00:00:00+0000");
        // Before any refresh the provider holds no entitlements and answers UNKNOWN rather than
        // NO_ACCESS.
        assertEquals(IssueAccess.UNKNOWN, provider.accessToIssue(inRange));

        provider.refreshEntitlements();
        // The refresh is asynchronous; the listener's update count marks the moment the
        // authorization has been applied.
        MainLooper.runUntil(() -> updates == 1, 20000);

        assertEquals(IssueAccess.HAS_ACCESS, provider.accessToIssue(inRange));
        // Worked cases: the issue of p inside the range has access, while one of p a year after
        // the range ends has none. The same later issue carrying the granted guid has access by
        // guid. A free issue of product q, which has no entitlement at all, still has access.
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToIssue(entry("p", "2021-06-01T00:00:00+0000")));
        assertEquals(IssueAccess.HAS_ACCESS, provider.accessToIssue(entry("p", "2021-06-01T00:00:00+0000", false, granted)));
        assertEquals(IssueAccess.HAS_ACCESS, provider.accessToIssue(entry("q", "2021-06-01T00:00:00+0000", true, UUID.randomUUID())));
        // Product p is only granted for a date range, and accessToProduct answers NO_ACCESS for
        // it.
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToProduct("p"));
        String[] blob = new String[1];
        // Answered from the stored authorization during the call, so blob[0] is already set when
        // the next line reads it, without pumping the looper.
        provider.authorizationBlob((authorizationBlob, exception) -> {
            blob[0] = authorizationBlob;
            return Unit.INSTANCE;
        });
        assertEquals("B1", blob[0]);
    }

    @Test
    public void refusedEntitlementsSignOutAndFailTheWaitingBlobRequest() {
        // With no prior refresh, asking for the blob starts the fetch. The 403 then fails the
        // waiting callback with an exception and no blob, and tells listeners of one failure. It
        // also runs the sign-out callback once, leaves access UNKNOWN, and makes no second
        // request.
        status = 403;
        Object[] answer = new Object[2];
        provider.authorizationBlob((authorizationBlob, exception) -> {
            answer[0] = authorizationBlob;
            answer[1] = exception;
            return Unit.INSTANCE;
        });
        MainLooper.runUntil(() -> answer[1] != null, 20000);

        assertNull(answer[0]);
        assertEquals(1, failures);
        assertEquals(1, cleared);
        assertEquals(IssueAccess.UNKNOWN, provider.accessToIssue(entry("p", "2020-06-01T00:00:00+0000")));
        assertEquals(1, server.requests.size());
    }
}
