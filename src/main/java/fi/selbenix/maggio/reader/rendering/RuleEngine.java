/*
 * Queues operations and has an executor task pick one for each added operation. Each task takes
 * the best pending operation by comparing, in turn, issue, orientation, page distance, required
 * flag, intra-page priority and arrival order. All engine state is guarded by the engine's own
 * monitor, while the chosen operation runs outside it so that other threads can keep adding work.
 * The issue-state methods keep the rendering lifecycle listeners informed and call them while
 * holding that monitor.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the reader's operations (page processing and image rendering) one at a time on its
 * executor, always picking the most useful pending one: first those of the issue being read, then
 * of issues still waiting for their mandatory pages, then the rest; within an issue being read,
 * in pages view those of the current orientation first, then the pages nearest to the visible
 * ones; then required before optional, higher intra-page priority first, and first come first.
 * It also tells the rendering lifecycle listeners when an issue's rendering context begins (the
 * issue is processed or read) and ends (neither any more).
 */
public class RuleEngine {

    public enum ViewMode {
        PAGES,
        TOC_GRID
    }

    public final Executor mExecutor;
    public final ArrayList<Operation> mOperations = new ArrayList<>();
    /**
     * An identity map gives two equal operations their own numbers; the numbers break full ties in
     * arrival order.
     */
    public final IdentityHashMap<Operation, Long> mSequenceNumbers = new IdentityHashMap<>();
    public long mNextSequenceNumber;
    public final ArrayList<IssueRenderingLifecycleListener> mRenderingLifecycleListeners = new ArrayList<>();
    /**
     * Issues being downloaded or processed; while an issue is in this set, switching the reading
     * issue does not end its context.
     */
    public final HashSet<String> mLoadingIssues = new HashSet<>();
    /**
     * Filled by processingBegan and emptied by mandatoryPagesProcessed or downloadDidEnd; these
     * issues rank second.
     */
    public final HashSet<String> mIssuesWaitingForMandatoryPages = new HashSet<>();
    public String mCurrentlyReadingIssue;
    public Orientation mCurrentOrientation = Orientation.INVALID;
    /**
     * Indexes of the pages on screen; cleared whenever the reading issue changes.
     */
    public int[] mVisiblePages = new int[0];
    public ViewMode mViewMode = ViewMode.PAGES;

    public RuleEngine() {
        // A single thread runs the operations strictly one at a time.
        this(Executors.newSingleThreadExecutor());
    }

    public RuleEngine(Executor executor) {
        mExecutor = executor;
    }

    public void addOperation(Operation operation) {
        synchronized (this) {
            mOperations.add(operation);
            // Numbers grow with each add, so the earlier operation wins a full tie.
            mSequenceNumbers.put(operation, mNextSequenceNumber++);
        }
        // One run per added operation; each run takes whichever pending operation is best then.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runNextOperation();
            }
        });
    }

    public void runNextOperation() {
        Operation operation;
        synchronized (this) {
            // Taking the operation and beginning its context happen under one lock, so no state
            // change comes between them.
            operation = takeNextOperation();
            if (operation == null) {
                // A run may find nothing, when cancelled operations were dropped or earlier runs
                // already took the rest.
                return;
            }
            // Rendering needs the issue's context; a begin that came too early is retried here.
            beginRenderingContext(operation.getIssueID());
        }
        operation.run();
    }

    /**
     * Removes and returns the best pending operation, dropping cancelled ones; null when none is
     * left.
     */
    public synchronized Operation takeNextOperation() {
        Operation best = null;
        // Iterates backwards so that remove(i) does not skip the next element.
        for (int i = mOperations.size() - 1; i >= 0; i--) {
            Operation operation = mOperations.get(i);
            if (operation.isCancelled()) {
                mOperations.remove(i);
                mSequenceNumbers.remove(operation);
                continue;
            }
            if (best == null || compare(operation, best) < 0) {
                best = operation;
            }
        }
        if (best != null) {
            mOperations.remove(best);
            mSequenceNumbers.remove(best);
        }
        return best;
    }

    private int compare(Operation a, Operation b) {
        // Each key decides only when all earlier keys tie, and lower is better throughout.
        int result = Integer.compare(issueRank(a), issueRank(b));
        if (result == 0) {
            result = Integer.compare(orientationRank(a), orientationRank(b));
        }
        if (result == 0) {
            result = Integer.compare(pageDistance(a), pageDistance(b));
        }
        if (result == 0) {
            // The arguments are swapped so that true sorts first: required beats optional.
            result = Boolean.compare(b.isRequired(), a.isRequired());
        }
        if (result == 0) {
            // Also swapped, so a higher priority value wins.
            result = Integer.compare(b.getIntraPagePriority(), a.getIntraPagePriority());
        }
        if (result == 0) {
            // Every pending operation got its number in addOperation, so the lookup always finds
            // one.
            result = Long.compare(mSequenceNumbers.get(a), mSequenceNumbers.get(b));
        }
        return result;
    }

    private boolean isReadIssue(Operation operation) {
        return mCurrentlyReadingIssue != null && mCurrentlyReadingIssue.equals(operation.getIssueID());
    }

    private int issueRank(Operation operation) {
        if (isReadIssue(operation)) {
            return 0;
        }
        // Rank 0 is the issue being read, 1 an issue being processed toward its mandatory pages,
        // and 2 any other.
        return mIssuesWaitingForMandatoryPages.contains(operation.getIssueID()) ? 1 : 2;
    }

    /**
     * The thumbnail grid shows spreads in either orientation, so only the pages view prefers the
     * current one.
     */
    private int orientationRank(Operation operation) {
        // Outside the read issue, in the grid, or with no valid orientation, every operation ranks
        // 0, so this key never decides.
        if (!isReadIssue(operation) || mViewMode != ViewMode.PAGES || !mCurrentOrientation.isValid()) {
            return 0;
        }
        return operation.getOrientation() == mCurrentOrientation ? 0 : 1;
    }

    private int pageDistance(Operation operation) {
        int pageIndex = operation.getPageIndex();
        if (!isReadIssue(operation) || mVisiblePages.length == 0) {
            // For other issues, or before visible pages are set, the raw page index serves, so
            // earlier pages come first.
            return pageIndex;
        }
        int distance = Integer.MAX_VALUE;
        // Example: with visible pages {4, 5}, page 7 gets distance 2 and page 3 gets 1, so page 3
        // goes first.
        for (int visiblePage : mVisiblePages) {
            distance = Math.min(distance, Math.abs(pageIndex - visiblePage));
        }
        return distance;
    }

    public synchronized void setCurrentOrientation(Orientation orientation) {
        mCurrentOrientation = orientation;
    }

    public synchronized void setVisiblePages(int[] visiblePages) {
        // Cloned so that later changes to the caller's array cannot alter priorities outside the
        // lock.
        mVisiblePages = visiblePages.clone();
    }

    public synchronized void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
    }

    /**
     * Null when no issue is being read.
     */
    public synchronized void setCurrentlyReadingIssue(String issueID) {
        String previous = mCurrentlyReadingIssue;
        mCurrentlyReadingIssue = issueID;
        // Visible pages of the old issue say nothing about the new one.
        mVisiblePages = new int[0];
        // The begin comes before the old issue's end; passing the current id again sends another
        // begin and no end.
        if (issueID != null) {
            beginRenderingContext(issueID);
        }
        // An issue still loading keeps its context; downloadDidEnd ends it later.
        if (previous != null && !previous.equals(issueID) && !mLoadingIssues.contains(previous)) {
            endRenderingContext(previous);
        }
    }

    public synchronized void downloadBegan(String issueID) {
        mLoadingIssues.add(issueID);
    }

    /**
     * Ends a load, begun by downloadBegan, whether it finished or not.
     */
    public synchronized void downloadDidEnd(String issueID) {
        mLoadingIssues.remove(issueID);
        // A finished or failed load no longer counts as waiting for mandatory pages.
        mIssuesWaitingForMandatoryPages.remove(issueID);
        // The issue being read keeps its context; setCurrentlyReadingIssue ends it once another
        // issue or null is set.
        if (!issueID.equals(mCurrentlyReadingIssue)) {
            endRenderingContext(issueID);
        }
    }

    /**
     * The issue's pages are processed from here on, which needs its rendering context at once.
     */
    public synchronized void processingBegan(String issueID) {
        // Counts as loading too, so switching away from the issue while it is processed does not
        // end its context.
        mLoadingIssues.add(issueID);
        mIssuesWaitingForMandatoryPages.add(issueID);
        beginRenderingContext(issueID);
    }

    public synchronized void mandatoryPagesProcessed(String issueID) {
        mIssuesWaitingForMandatoryPages.remove(issueID);
    }

    public synchronized void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        mRenderingLifecycleListeners.add(listener);
        // A listener added while its issue is in use starts right away.
        if (mCurrentlyReadingIssue != null) {
            listener.issueRenderingContextDidBeginForIssue(mCurrentlyReadingIssue);
        }
        // Loading issues are sent as well, so an issue that is both read and loading gets two
        // begins.
        for (String issueID : mLoadingIssues) {
            listener.issueRenderingContextDidBeginForIssue(issueID);
        }
    }

    public synchronized void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        // Only a registered listener gets end calls, matching the begins it got at registration.
        if (mRenderingLifecycleListeners.remove(listener)) {
            if (mCurrentlyReadingIssue != null) {
                listener.issueRenderingContextDidEndForIssue(mCurrentlyReadingIssue);
            }
            for (String issueID : mLoadingIssues) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    private void beginRenderingContext(String issueID) {
        // Runs with the engine's lock held, so a listener must not wait on another thread that
        // needs the engine.
        for (IssueRenderingLifecycleListener listener : mRenderingLifecycleListeners) {
            listener.issueRenderingContextDidBeginForIssue(issueID);
        }
    }

    private void endRenderingContext(String issueID) {
        for (IssueRenderingLifecycleListener listener : mRenderingLifecycleListeners) {
            listener.issueRenderingContextDidEndForIssue(issueID);
        }
    }
}
