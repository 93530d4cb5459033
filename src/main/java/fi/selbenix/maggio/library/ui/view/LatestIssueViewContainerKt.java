/*
 * Holds three float spacing constants for latest-issues headline and title margins.
 */
package fi.selbenix.maggio.library.ui.view;

public final class LatestIssueViewContainerKt {
    public static final float LATEST_ISSUES_VIEW_HEADLINES_SPACING = 30.0F;
    public static final float TITLE_BOTTOM_MARGIN = 5.0F;
    public static final float TITLE_TOP_MARGIN = 14.0F;
}
