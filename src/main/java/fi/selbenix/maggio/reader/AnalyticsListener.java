/*
 * Defines the callbacks the issue reader sends to an analytics consumer, one per user action.
 * These cover opening or closing the table of contents, opening the thumbnail grid, rotating,
 * turning pages, clicking links and starting a crossword, plus one when the reading screen is
 * destroyed. Each callback receives an AnalyticsInfo describing the issue, and all but the last
 * also take the current orientation as a string.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

public interface AnalyticsListener {
    // Issue statistics
    interface AnalyticsInfo {
        @NotNull String getIssueID();
        @NotNull String getIssueTitle();
        @NotNull String getProductName();
        @NotNull String getProductTag();
        /**
         * May be null; the reading activity's implementation always returns null.
         */
        @Nullable Date getPublishDate();
    }

    // TOC
    void onOpenedTOC(@NotNull AnalyticsListener.AnalyticsInfo info, @NotNull String orientation);
    void onClosedTOC(@NotNull AnalyticsListener.AnalyticsInfo info, @NotNull String orientation);

    // Thumbnail grid
    void onNavigatedToThumbnailGrid(@NotNull AnalyticsListener.AnalyticsInfo info, @NotNull String tap, @NotNull String orientation);

    // Orientation
    void onRotated(@NotNull AnalyticsListener.AnalyticsInfo info, @NotNull String orientation);

    // Page
    void onNavigatedToPage(@NotNull Activity a, @NotNull AnalyticsListener.AnalyticsInfo info, int index, int pageCount, @NotNull String id, @NotNull String classifiers, @NotNull String texts, @NotNull String navigation, @NotNull String orientation);

    // Link
    void onLinkClicked(@NotNull AnalyticsListener.AnalyticsInfo info, @NotNull String url, @NotNull String orientation);

    // Crosswords
    void onDidStartFillingCrossword(@NotNull AnalyticsInfo info, int remainingEstimate, @NotNull String id, @NotNull String classifiers, @NotNull String texts, @NotNull String orientation);

    // Issue reading
    void onIssueReadingActivityDestroy(@NotNull AnalyticsListener.AnalyticsInfo info);
}
