/*
 * Distinct integer codes for the header, issue and footer view types in the issues grid.
 */
package fi.selbenix.maggio.library.ui;

public final class IssuesAdapterKt {
    public static final int ITEM_VIEW_TYPE_HEADER = 0;
    public static final int ITEM_VIEW_TYPE_ISSUE = 1;
    public static final int FOOTER = 2;
}
