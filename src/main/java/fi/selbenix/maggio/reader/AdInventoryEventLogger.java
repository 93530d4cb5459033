/*
 * Counts ad display opportunities from reading events; every callback is empty except page
 * navigation. On each page event it finds the page's spread and stores that spread's index in
 * mCurrentSpreadIndex. It then logs one opportunity for the issue's ad slot when the reader swiped
 * onto a different spread, unless the boundary crossed forbids ads. The stored index is the only
 * field that changes between calls, so events must arrive in navigation order.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;

public class AdInventoryEventLogger implements AnalyticsListener {
    public final @NotNull AdManager mAdManager;
    public final @NotNull IssueViewModel mIssue;

    /**
     * Spread index from the previous page event; -1 before any event, so the first swipe always
     * counts as a new spread and skips the boundary check.
     */
    public int mCurrentSpreadIndex = -1;

    public AdInventoryEventLogger(@NotNull IssueViewModel issue, @NotNull AdManager adManager) {
        mIssue = issue;
        mAdManager = adManager;
    }

    @Override
    public void onOpenedTOC(@NotNull AnalyticsInfo info, @NotNull String orientation) {
    }

    @Override
    public void onClosedTOC(@NotNull AnalyticsInfo info, @NotNull String orientation) {
    }

    @Override
    public void onNavigatedToThumbnailGrid(@NotNull AnalyticsInfo info, @NotNull String type, @NotNull String orientation) {
    }

    @Override
    public void onRotated(@NotNull AnalyticsInfo info, @NotNull String orientation) {
    }

    @Override
    public void onNavigatedToPage(@NotNull Activity activity, @NotNull AnalyticsInfo info, int index, int pageCount, @NotNull String id, @NotNull String classifiers, @NotNull String texts, @NotNull String navigation, @NotNull String orientation) {
        if (mIssue.getAdSlotName() == null) {
            return;
        }

        SpreadViewModel spread = mIssue.getPage(index).getSpread();
        int lastSpreadIndex = mCurrentSpreadIndex;
        // Updated before the early returns below, so a tap or other non-swipe navigation still
        // moves the reference point for the next event.
        mCurrentSpreadIndex = spread.getIndexInIssue();

        boolean currentSpreadIsNew = lastSpreadIndex != mCurrentSpreadIndex;
        if (!currentSpreadIsNew) {
            return;
        }

        // Taps, TOC jumps and other navigation values return here.
        boolean swipe = "leftswipe".equals(navigation) || "rightswipe".equals(navigation);
        if (!swipe) {
            return;
        }

        // Skips the boundary rules on the first event (-1) or when the stored index lies outside
        // the issue's spreads.
        if (lastSpreadIndex >= 0 && lastSpreadIndex < mIssue.spreadCount()) {
            SpreadViewModel lastSpread = mIssue.getSpread(lastSpreadIndex);

            // Going forward, the spread being left decides: from spread 3 to 4, spread 3's
            // noAdsAfter blocks logging.
            boolean swipedToHigherForbidden =
                    mCurrentSpreadIndex > lastSpreadIndex &&
                            lastSpread.noAdsAfter();
            if (swipedToHigherForbidden) {
                return;
            }

            // Going backward, the shown spread decides: from spread 4 to 3, spread 3's noAdsAfter
            // blocks logging, so the same boundary is checked both ways.
            boolean swipedToLowerForbidden =
                    mCurrentSpreadIndex < lastSpreadIndex &&
                            spread.noAdsAfter();
            if (swipedToLowerForbidden) {
                return;
            }
        }

        mAdManager.logAdDisplayOpportunityEvent(mIssue.getAdSlotName());
    }

    @Override
    public void onLinkClicked(@NotNull AnalyticsInfo info, @NotNull String url, @NotNull String orientation) {
    }

    @Override
    public void onDidStartFillingCrossword(@NotNull AnalyticsInfo info, int pageCount, @NotNull String id, @NotNull String classifiers, @NotNull String texts, @NotNull String orientation) {
    }

    @Override
    public void onIssueReadingActivityDestroy(@NotNull AnalyticsInfo info) {
    }
}
