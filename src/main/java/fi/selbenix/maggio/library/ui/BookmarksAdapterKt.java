/*
 * Defines the view-type codes for header and issue rows, and a 200 by 144 minimum placeholder
 * image size.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.IntSize;

public final class BookmarksAdapterKt {
    public static final int ITEM_VIEW_TYPE_HEADER = 0;
    public static final int ITEM_VIEW_TYPE_ISSUE = 1;

    public static final IntSize minimumPlaceholderImageSize = new IntSize(200, 144);
}
