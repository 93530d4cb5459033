/*
 * Gives every grid item a right and bottom gap equal to the grid spacing dimension and no top or
 * left gap, reading the dimension from resources on each call.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fi.keskisuomalainen.areader.R;

public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {
    public Context mContext;

    public SingleProductGridMarginDecoration(Context context) {
        mContext = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int margin = mContext.getResources().getDimensionPixelSize(R.dimen.m_recycler_grid_view_spacing);
        outRect.set(0, 0, margin, margin);
    }
}
