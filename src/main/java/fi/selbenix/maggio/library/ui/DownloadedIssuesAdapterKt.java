/*
 * Defines view-type codes: 0 for header rows, 1 for issue rows.
 */
package fi.selbenix.maggio.library.ui;

public final class DownloadedIssuesAdapterKt {
    public static final int ITEM_VIEW_TYPE_HEADER = 0;
    public static final int ITEM_VIEW_TYPE_ISSUE = 1;
}
