/*
 * Adds nothing to ViewPager. Its two constructors let it be built in code or inflated from a
 * layout with attributes.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reader's pager of spreads, declared in the pages layout; each page is a spread fragment.
 */
public class SpreadPager extends ViewPager {
    public SpreadPager(Context context) {
        super(context);
    }

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
