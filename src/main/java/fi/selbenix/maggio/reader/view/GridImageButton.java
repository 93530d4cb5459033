/*
 * An image button that paints its own grid icon. It fills its whole area with a translucent dark
 * colour, then draws four light squares two by two around the point (width/2, width/2). The size
 * of the squares and the gap between them come from the shorter side.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class GridImageButton extends AppCompatImageButton {
    public final Paint mBackgroundColor = new Paint();
    public final Paint mSquareColor = new Paint();

    public GridImageButton(Context context) {
        super(context);
    }

    public GridImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GridImageButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The colours are set again on every draw, so this method always decides them and any
        // change to the paints made from outside is lost.
        this.mBackgroundColor.setColor(0x66000000);
        float widthF = width;
        float heightF = height;
        canvas.drawRect(0.0f, 0.0f, widthF, heightF, this.mBackgroundColor);
        int center = width / 2;
        // For a 100x100 button, squareSize is 17 and gap is 4, so with center 50 the near squares
        // span 29 to 46 and the far squares span 54 to 71. The int casts truncate, so small
        // buttons can get zero-sized squares.
        int squareSize = (int) (Math.min(width, height) * 0.17f);
        int gap = (int) (Math.min(width, height) * 0.04f);
        this.mSquareColor.setColor(0xAAEEEEEE);
        float nearStart = (center - gap) - squareSize;
        // The vertical offsets reuse the same center, which comes from width, so the grid sits on
        // the vertical middle only when width equals height.
        float nearEnd = center - gap;
        canvas.drawRect(nearStart, nearStart, nearEnd, nearEnd, this.mSquareColor);
        float farStart = center + gap;
        float farEnd = (center + gap) + squareSize;
        canvas.drawRect(farStart, nearStart, farEnd, nearEnd, this.mSquareColor);
        canvas.drawRect(nearStart, farStart, nearEnd, farEnd, this.mSquareColor);
        canvas.drawRect(farStart, farStart, farEnd, farEnd, this.mSquareColor);
    }
}
