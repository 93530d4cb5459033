/*
 * Writes a four-issue catalog file into the app's files directory, points the catalog holder at a
 * fresh loader for it, and checks which issue GUIDs each loader reports and in what order. setUp
 * clears the holder's static catalog by reflection before configure, so no catalog carries over
 * from an earlier test. It then waits on the main looper until the catalog has loaded. Every
 * loader reports through load, which appends each listener call to reports, so a test can read the
 * latest report or count them.
 */
package fi.selbenix.maggio.library.loader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.io.AllIssuesLoader;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.testing.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import kotlin.Unit;

/** The shell's loaders pick issues from the catalog that IssueCatalogHolder holds, read from issues.json. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueLoaderTest {
    private static final String A1 = "00000000-0000-0000-0000-0000000000a1";
    private static final String A2 = "00000000-0000-0000-0000-0000000000a2";
    private static final String B1 = "00000000-0000-0000-0000-0000000000b1";
    private static final String C1 = "00000000-0000-0000-0000-0000000000c1";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<List<String>> reports = new ArrayList<>();
    private IssueCatalog catalog;

    @Before
    public void setUp() throws Exception {
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096;
        // A1 and A2 share tag a but differ in organization, and A2 is one day newer. B1 falls on
        // the same day as A2, and C1 is the oldest.
        String issues = String.join(",", issue(A1, "a", "o1", "2021-01-02"), issue(A2, "a", "o2", "2021-01-03"),
                issue(B1, "b", "o1", "2021-01-03"), issue(C1, "c", "o1", "2021-01-01"));
        Files.write(new File(context.getFilesDir(), "issues.json").toPath(),
                ("{\"issues\":[" + issues + "]}").getBytes(StandardCharsets.UTF_8));
        // Creating B1's issue directory makes it the one issue found on disk, which is what the
        // downloaded-issues loader then reports.
        new File(context.getFilesDir(), "issues/" + B1).mkdirs();

        // The holder keeps its catalog in a static field, so it is reset to null for every test
        // before configure builds a new one.
        Field held = IssueCatalogHolder.class.getDeclaredField("issueCatalog");
        held.setAccessible(true);
        held.set(null, null);
        catalog = IssueCatalogHolder.INSTANCE.configure(new AllIssuesLoader(context, UiThreadExecutor.INSTANCE,
                Executors.newSingleThreadExecutor(), () -> StorageOption.INTERNAL, () -> Unit.INSTANCE));
        updateCatalog();
    }

    private static String issue(String guid, String tag, String org, String day) {
        return "{\"guid\":\"" + guid + "\",\"name\":\"n\",\"product_tag\":\"" + tag + "\",\"product_name\":\"P\","
                + "\"organization_tag\":\"" + org + "\",\"published_at\":\"" + day + "T00:00:00+0000\","
                + "\"master_cover\":{\"url\":\"https://covers.example/" + guid + ".jpg\",\"width\":10,\"height\":20}}";
    }

    private void updateCatalog() {
        // updateIssues answers through a callback, so the flag sits in an array that the lambda
        // writes and the looper loop polls. The flag takes the callback's success value, so a
        // failed update keeps the loop waiting until the timeout.
        boolean[] loaded = new boolean[1];
        catalog.updateIssues(ok -> {
            loaded[0] = ok;
            return Unit.INSTANCE;
        });
        MainLooper.runUntil(() -> loaded[0], 20000);
    }

    private List<String> load(IssueLoader loader) {
        // The last report is read right after refresh without running the looper, so the listener
        // must have been called during refresh. With no report at all, get throws on the empty
        // list.
        loader.setListener((l, issues) -> reports.add(issues.stream().map(CatalogEntry::getGuid).collect(Collectors.toList())));
        loader.refresh();
        return reports.get(reports.size() - 1);
    }

    @Test
    public void multiProductLoaderSortsNewestFirstThenByTheOrderOfTheTags() {
        // With tags b then a and no organization, B1 and A2 share the newest day and b's issue
        // comes first because b is listed first. A1 follows last.
        assertEquals(Arrays.asList(B1, A2, A1), load(new MultiProductLoader(new String[]{"b", "a"}, null)));
        // Organization o1 drops A2, the only o2 issue.
        assertEquals(Arrays.asList(B1, A1), load(new MultiProductLoader(new String[]{"b", "a"}, "o1")));
        // A single product keeps the catalog's order.
        assertEquals(Arrays.asList(A1, A2), load(new MultiProductLoader(new String[]{"a"}, null)));
    }

    @Test
    public void latestIssuesLoaderTakesTheNewestIssueOfEachTagBeforeFilteringByOrganization() {
        // One issue for each tag, the newest: A2 for a, then B1 and C1.
        assertEquals(Arrays.asList(A2, B1, C1), load(new LatestIssuesLoader(null, null)));
        // a's newest issue belongs to o2, so the older o1 issue of a does not stand in for it.
        assertEquals(Arrays.asList(C1), load(new LatestIssuesLoader(new String[]{"a", "c"}, "o1")));
        assertEquals(Arrays.asList(C1), load(new SingleIssueLoader(C1)));
        // An unknown GUID still produces a report, and that report is empty.
        assertEquals(Arrays.asList(), load(new SingleIssueLoader("unknown")));
    }

    @Test
    public void downloadedIssuesLoaderFollowsTheOnDiskStateWhileResumed() {
        DownloadedIssuesLoader loader = new DownloadedIssuesLoader();
        assertEquals(Arrays.asList(B1), load(loader));

        // After resume the loader reports on its own when the on-disk state changes. Marking A1 as
        // on disk adds it ahead of B1 without any call to refresh.
        loader.resume();
        catalog.updateOnDiskStateForIssue(java.util.UUID.fromString(A1), true, false, new Date());
        assertEquals(Arrays.asList(A1, B1), reports.get(reports.size() - 1));

        // Once the loader is paused, a full catalog update adds no report.
        loader.pause();
        int count = reports.size();
        updateCatalog();
        assertEquals(count, reports.size());
    }

    /**
     * Builds a bare catalog entry whose GUID is the tag plus the timestamp, which is enough for
     * the date filter.
     */
    private static MaggioIssue entry(String tag, String publishedAt) {
        RemoteIssue issue = new RemoteIssue();
        issue.guid = tag + publishedAt;
        issue.productTag = tag;
        issue.publishedAt = publishedAt;
        issue.coverImageSize = new IntSize(1, 1);
        return new MaggioIssue(issue, false, false, null);
    }

    @Test
    public void dateLimitedTagsKeepOnlyTodaysIssuesInTheGivenTimeZone() {
        List<CatalogEntry> issues = Arrays.asList(entry("daily", "2021-03-01T23:30:00+0000"),
                entry("daily", "2021-03-02T08:00:00+0000"), entry("weekly", "2021-02-20T08:00:00+0000"));
        // now is one hour after the second daily issue.
        Date now = new Date(issues.get(1).getPublishDate().getTime() + 3600_000L);
        String[] limited = {"daily"};

        // 23:30 UTC on the 1st is already the 2nd in Helsinki.
        assertEquals(issues, CatalogEntryUtils.INSTANCE.filterIssuesByTagOrDate(issues, limited, "Europe/Helsinki", now));
        // In UTC the first daily issue falls on the previous day, so it is dropped. The weekly tag
        // is not in the limited list, so its old issue stays.
        assertEquals(issues.subList(1, 3), CatalogEntryUtils.INSTANCE.filterIssuesByTagOrDate(issues, limited, "UTC", now));
    }
}
