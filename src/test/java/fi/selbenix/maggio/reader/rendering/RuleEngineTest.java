/*
 * Checks two things in RuleEngine: the order in which it runs queued operations, and when it opens
 * and closes an issue's rendering context. The engine is given mRuns::add as its executor, so
 * nothing runs until runAll. The operations are stubs that record their issue, page index and
 * orientation in mOrder when run. The tests reach into the engine's mOperations list directly.
 */
package fi.selbenix.maggio.reader.rendering;

import static org.junit.Assert.assertEquals;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuleEngineTest {
    /**
     * Tasks the engine hands off, kept in the order it handed them.
     */
    private final List<Runnable> mRuns = new ArrayList<>();
    private final List<String> mOrder = new ArrayList<>();
    private final RuleEngine mEngine = new RuleEngine(mRuns::add);

    /**
     * The recorded key is the issue ID, the page index, and p for portrait or l for landscape, for
     * example read6p.
     */
    private void add(final String issueID, final int pageIndex, final Orientation orientation) {
        mEngine.addOperation(new Operation(true) {
            public int getIntraPagePriority() { return 0; }
            public OperationResults doOperation() {
                mOrder.add(issueID + pageIndex + (orientation == Orientation.PORTRAIT ? "p" : "l"));
                return new OperationResults(new Object());
            }
            public String getIssueID() { return issueID; }
            // The stubs have no page or issue object, so the ordering here works from the ID,
            // index and orientation alone.
            public Page getPage() { return null; }
            public Orientation getOrientation() { return orientation; }
            public int getPageIndex() { return pageIndex; }
            public Issue getIssue() { return null; }
        });
    }

    private void runAll() {
        for (Runnable run : mRuns) {
            run.run();
        }
    }

    @Test
    public void theReadIssuesVisibleOrientationAndNearestPagesGoFirst() {
        add("other", 0, Orientation.PORTRAIT);
        add("read", 0, Orientation.PORTRAIT);
        add("read", 5, Orientation.LANDSCAPE);
        add("read", 9, Orientation.PORTRAIT);
        add("read", 6, Orientation.PORTRAIT);
        add("loading", 3, Orientation.PORTRAIT);
        // These settings come after the operations are queued, so the order is decided when the
        // tasks run, not when the operations are added.
        mEngine.processingBegan("loading");
        mEngine.setCurrentlyReadingIssue("read");
        mEngine.setCurrentOrientation(Orientation.PORTRAIT);
        mEngine.setVisiblePages(new int[] {5});
        // Listeners are set before anything runs, and they ignore the results.
        for (Operation operation : mEngine.mOperations) {
            operation.setListener(new Operation.Listener() {
                public void operationDidFailWithError(Operation operation, Exception error) { }
                public void operationDidFinish(Operation operation, Object effect) { }
            });
        }
        // The fourth operation queued, read 9 in portrait, is cancelled and never appears in
        // mOrder.
        mEngine.mOperations.get(3).cancel();

        runAll();

        // The read issue comes first. Within it, the current portrait orientation comes before
        // landscape, and pages nearer the visible page 5 come first: read6p (one away), then
        // read0p (five away). read5l follows even though page 5 is visible. Then comes the issue
        // being processed, loading, and last of all other.
        assertEquals(Arrays.asList("read6p", "read0p", "read5l", "loading3p", "other0p"), mOrder);
    }

    @Test
    public void aRenderingContextLastsWhileTheIssueIsProcessedOrRead() {
        final List<String> events = new ArrayList<>();
        mEngine.addRenderingLifecycleListener(new IssueRenderingLifecycleListener() {
            public void issueRenderingContextDidBeginForIssue(String issueID) { events.add("begin " + issueID); }
            public void issueRenderingContextDidEndForIssue(String issueID) { events.add("end " + issueID); }
        });
        // For issue a, a download, processing and reading all begin, and its download then ends
        // while processing and reading go on. The engine reports two begin events and no end.
        mEngine.downloadBegan("a");
        mEngine.processingBegan("a");
        mEngine.setCurrentlyReadingIssue("a");
        mEngine.downloadDidEnd("a");
        assertEquals(Arrays.asList("begin a", "begin a"), events);

        // Clearing the read issue reports the end of a. A download of b that begins and ends adds
        // only an end event for b.
        mEngine.setCurrentlyReadingIssue(null);
        mEngine.downloadBegan("b");
        mEngine.downloadDidEnd("b");
        assertEquals(Arrays.asList("begin a", "begin a", "end a", "end b"), events);
    }
}
