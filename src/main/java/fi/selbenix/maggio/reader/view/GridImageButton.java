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

    public GridImageButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Colors are set on every draw because the paints start with no color; the background is
        // translucent black over the full bounds.
        this.mBackgroundColor.setColor(0x66000000);
        float f = (float) width;
        float f2 = (float) height;
        canvas.drawRect(0.0f, 0.0f, f, f2, this.mBackgroundColor);
        int i = width / 2;
        // Square side is 17% of the shorter edge and the gap from centre is 4%, so a 100x100
        // button gives 17px squares spaced 8px apart.
        int min = (int) (((float) Math.min(width, height)) * 0.17f);
        int min2 = (int) (((float) Math.min(width, height)) * 0.04f);
        this.mSquareColor.setColor(0xAAEEEEEE);
        // Top-left square spans from centre minus gap minus side to centre minus gap; the same
        // pair of bounds serves both axes, which only centres vertically when width equals height.
        float f3 = (float) ((i - min2) - min);
        float f4 = (float) (i - min2);
        canvas.drawRect(f3, f3, f4, f4, this.mSquareColor);
        float f5 = (float) (i + min2);
        float f6 = (float) ((i + min2) + min);
        // The remaining three squares mirror the first across the centre, forming a 2x2 grid.
        canvas.drawRect(f5, f3, f6, f4, this.mSquareColor);
        canvas.drawRect(f3, f5, f4, f6, this.mSquareColor);
        canvas.drawRect(f5, f5, f6, f6, this.mSquareColor);
    }
}
