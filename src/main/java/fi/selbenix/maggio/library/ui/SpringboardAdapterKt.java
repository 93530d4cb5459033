/*
 * Integer view-type codes for springboard rows: header 0, issue 1, footer 2.
 */
package fi.selbenix.maggio.library.ui;

public final class SpringboardAdapterKt {
    public static final int SPRINGBOARD_FOOTER = 2;
    public static final int SPRINGBOARD_ITEM_VIEW_TYPE_HEADER = 0;
    public static final int ITEM_VIEW_TYPE_ISSUE = 1;
}
