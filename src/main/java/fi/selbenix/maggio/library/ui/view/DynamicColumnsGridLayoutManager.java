package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link GridLayoutManager} that dynamically calculates the number of columns in the grid based on each column having a maximum width (rounding up to the next natural number but always at least 2 columns).
 * When the maximum column width is 0 (the default), it always uses 2 columns.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {

    public static final int MIN_NUM_COLUMNS = 2;

    // Member variables:

    public int mMaxColumnWidth = 0;

    // Public methods:

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, MIN_NUM_COLUMNS);
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        mMaxColumnWidth = maxColumnWidth;
    }

    // GridLayoutManager methods:

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The span count is recomputed on every layout pass so width changes such as rotation take
        // effect before children are placed.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    // Private methods:

    private void updateSpanCount() {
        int newSpanCount;
        // A maximum width of 0 means no limit was set, and also avoids dividing by zero.
        if (mMaxColumnWidth == 0) {
            newSpanCount = MIN_NUM_COLUMNS;
        }
        else {
            int width = getWidth();
            // Rounds up so no column exceeds the maximum width, e.g. width 1000 with max 300 gives
            // ceil(3.33) = 4 columns.
            newSpanCount = (int) Math.ceil(width / (float) mMaxColumnWidth);
            // Narrow widths still get at least two columns, e.g. width 400 with max 300 gives 2,
            // not 2 from ceil alone but also guards width 0 giving 0.
            newSpanCount = Math.max(MIN_NUM_COLUMNS, newSpanCount);
        }
        setSpanCount(newSpanCount);
    }
}
