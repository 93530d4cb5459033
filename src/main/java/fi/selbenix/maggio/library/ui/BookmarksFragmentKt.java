/*
 * Sets a 200 dp cap on bookmark column width.
 */
package fi.selbenix.maggio.library.ui;

public final class BookmarksFragmentKt {
    public static final float MAX_COLUMN_WIDTH_DP = 200f;
}
