/*
 * Stand-in for androidx.percentlayout (not served by Maven Central): only what the news list uses.
 * Sizes a child of a PercentRelativeLayout in percent of the parent and by an aspect ratio.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    /** A child's percent sizes: a negative value means not set. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float aspectRatio = -1f;

        private int preservedWidth;
        private int preservedHeight;

        /**
         * Sets the child's width and height from the parent's size; with only one of them given
         * in percent, the aspect ratio (width / height) gives the other.
         */
        void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
            preservedWidth = params.width;
            preservedHeight = params.height;
            if (widthPercent >= 0) {
                params.width = Math.round(parentWidth * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(parentHeight * heightPercent);
            }
            if (aspectRatio > 0) {
                if (widthPercent >= 0 && heightPercent < 0) {
                    params.height = Math.round(params.width / aspectRatio);
                } else if (heightPercent >= 0 && widthPercent < 0) {
                    params.width = Math.round(params.height * aspectRatio);
                }
            }
        }

        void restoreLayoutParams(ViewGroup.LayoutParams params) {
            params.width = preservedWidth;
            params.height = preservedHeight;
        }
    }

    /** Reads app:layout_widthPercent, app:layout_heightPercent and app:layout_aspectRatio. */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        // Always returns an info, with -1 for each attribute not set, and reads no margin
        // percents, unlike the library, which returns null when no percent attribute is set and
        // also reads layout_marginPercent and its sides.
        PercentLayoutInfo info = new PercentLayoutInfo();
        TypedArray array = context.obtainStyledAttributes(attrs, fi.keskisuomalainen.areader.R.styleable.PercentLayout_Layout);
        info.widthPercent = array.getFraction(fi.keskisuomalainen.areader.R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
        info.heightPercent = array.getFraction(fi.keskisuomalainen.areader.R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
        info.aspectRatio = array.getFraction(fi.keskisuomalainen.areader.R.styleable.PercentLayout_Layout_layout_aspectRatio, 1, 1, -1f);
        array.recycle();
        return info;
    }
}
