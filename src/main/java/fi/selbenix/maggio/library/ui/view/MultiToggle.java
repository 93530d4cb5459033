/*
 * Shows a horizontal row of equally weighted transparent buttons, one per title, with a thin line
 * drawn under the selected one. setToggleButtons replaces the buttons. A click or setSelected
 * updates the selected index, tells the SelectionListener when it changes, and redraws the
 * indicator. Dividers between the buttons come from a drawable resource.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Helpers;

import java.util.ArrayList;
import java.util.List;

public class MultiToggle extends LinearLayout implements View.OnClickListener{
    /**
     * The padding and height constants are in dp and are multiplied by density where used;
     * TITLES_TEXT_SIZE goes to the buttons' setTextSize and also to the indicator paint.
     */
    public static final float DIVIDER_PADDING = 14.0f;
    public static final float TITLES_TEXT_SIZE = 16.0f;
    public static final int TITLES_TEXT_COLOR = 0xFF595959;
    public static final int SELECTED_INDICATOR_DEFAULT_COLOR = 0xFF595959;
    public static final float SELECTED_INDICATOR_HEIGHT = 1.0f;
    public static final float SELECTED_INDICATOR_PADDING = 18.0f;

    /**
     * Index into mButtons; it is not reset when the buttons are replaced, and onDraw draws nothing
     * while it is out of range.
     */
    public int mSelected = 0;
    public final List<Button> mButtons = new ArrayList<>();
    public final Paint mSelectedIndicatorPaint = new Paint();

    public SelectionListener mSelectionListener;

    public MultiToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSelectedIndicatorPaint.setColor(SELECTED_INDICATOR_DEFAULT_COLOR);

        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_multi_toggle_separator));
        setDividerPadding(Math.round(DIVIDER_PADDING * getResources().getDisplayMetrics().density));
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mButtons.size(); i++) {
            Button button = mButtons.get(i);
            // Clicking the already selected button calls no listener, but the view is still
            // invalidated.
            boolean changeSelection = button == v && mSelected != i;
            if (changeSelection) {
                mSelected = i;
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectionChanged(i);
                }
            }
        }
        invalidate();
    }

    public void setToggleButtons(String... titles) {
        // The old buttons are removed before the empty check, so a call with no titles removes
        // them and then throws.
        if (mButtons.size() > 0) {
            ViewGroup parent = (ViewGroup)mButtons.get(0).getParent();
            for (Button button : mButtons) {
                parent.removeView(button);
            }
            mButtons.clear();
        }

        if (titles.length == 0) {
            throw new IllegalStateException("Title list cannot be empty.");
        }

        for (String title : titles) {
            Button button = new Button(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(TITLES_TEXT_COLOR);
            button.setTextSize(TITLES_TEXT_SIZE);
            // A weight of 1/n per button splits the width equally.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f / titles.length);
            params.gravity = Gravity.CENTER;
            button.setLayoutParams(params);

            button.setText(title);
            button.setPadding(0, 0, 0, 0);
            button.setOnClickListener(this);
            button.setMinimumWidth((int)Helpers.convertDpToPixels(getContext(), 150.0f));

            addView(button);
            mButtons.add(button);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw indicator under the selected button
        if (mSelected >= mButtons.size()) {
            return;
        }
        Button button = mButtons.get(mSelected);

        // Calculate line length according to text length
        mSelectedIndicatorPaint.setTextSize(TITLES_TEXT_SIZE);

        // The text is measured at size 16 on the paint and then scaled by density: at density 2, a
        // 40-unit text becomes 80 px, and 2 x 36 px of padding makes a 152 px line.
        float textLen = mSelectedIndicatorPaint.measureText(button.getText().toString());
        float textLenPx = Math.round(textLen * getResources().getDisplayMetrics().density);

        float indicatorLineLen = textLenPx + (SELECTED_INDICATOR_PADDING * getResources().getDisplayMetrics().density) * 2;

        // The line is centred under the button; a 300 px button with a 152 px line gives a 74 px
        // offset.
        float offset = (button.getWidth() - indicatorLineLen) / 2;
        float left = button.getLeft() + offset;
        float height = SELECTED_INDICATOR_HEIGHT * getResources().getDisplayMetrics().density;

        // The line is 1 dp tall and sits on the bottom edge of the toggle.
        float top = getHeight() - height;
        float right = left + indicatorLineLen;
        float bottom = getHeight();
        canvas.drawRect(left, top, right, bottom, mSelectedIndicatorPaint);
    }

    public void setSelected(int index) {
        int listIndex = index;

        // An out-of-range index is ignored; a valid one goes through onClick, so the listener
        // fires only if the selection changes.
        if (listIndex >= 0 && listIndex < mButtons.size()) {
            Button button = mButtons.get(index);
            onClick(button);
        }
    }

    public void setSelectedIndicatorColor(@ColorInt int color) {
        mSelectedIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    public interface SelectionListener {
        void onSelectionChanged(int selectionIndex);
    }
}
