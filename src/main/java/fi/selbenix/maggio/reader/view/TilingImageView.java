/*
 * Image view that draws a list of bitmap tiles on top of its normal image. Each tile's rectangle
 * is in full-size source coordinates, set with setFullSize. On each draw, the rectangle is scaled
 * to the view's current size and the tile is drawn only if it intersects the visible rectangle
 * given through setVisibleRect. Tiles build up through addTile until clearTiles runs, and
 * setTilesEnabled turns their drawing on or off without discarding them.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class TilingImageView extends AppCompatImageView {
    public int mFullSizeHeight;
    public int mFullSizeWidth;
    public Paint mPaint;
    /**
     * Overwritten for each tile in onDraw, so it holds only the last tile's view rectangle and
     * must not be kept by callers.
     */
    public final Rect mReusableRect = new Rect();
    public ArrayList<Tile> mTiles;
    public boolean mTilesEnabled = true;
    public Rect mViewRect = new Rect();
    /**
     * Stays empty until setVisibleRect is called, and an empty Rect intersects nothing, so no
     * tiles are drawn before then.
     */
    public final Rect mVisibleRect = new Rect();

    public static class Tile {
        public Bitmap bitmap;
        public Rect rect;

        private Tile() {
        }
    }

    public TilingImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.mPaint = new Paint();
        this.mPaint.setFilterBitmap(true);
    }

    private Rect sourceToViewRect(Rect source, Rect out) {
        // Scale factors from source to view. For a 2000x1000 full size in a 500x250 view both are
        // 0.25, so source (400,200,800,600) becomes (100,50,200,150). The int casts truncate
        // toward zero. The full size must be set before drawing, because a zero full size makes
        // the divisor zero.
        float width = ((float) getWidth()) / ((float) this.mFullSizeWidth);
        float height = ((float) getHeight()) / ((float) this.mFullSizeHeight);
        int left = source.left;
        int top = source.top;
        int right = source.right;
        int bottom = source.bottom;
        out.left = (int) (left * width);
        out.top = (int) (top * height);
        out.bottom = (int) (bottom * height);
        out.right = (int) (right * width);
        return out;
    }

    public void addTile(Rect rect, Bitmap bitmap) {
        StringBuilder sb = new StringBuilder();
        sb.append("adding tile, rect: ");
        sb.append(rect);
        Log.debug(sb.toString());
        // Turns drawing back on but does not invalidate, so the new tile appears only on the next
        // redraw. Equal rectangles are not merged, so each added tile is drawn.
        this.mTilesEnabled = true;
        if (this.mTiles == null) {
            this.mTiles = new ArrayList<>();
        }
        Tile tile = new Tile();
        tile.bitmap = bitmap;
        tile.rect = rect;
        this.mTiles.add(tile);
    }

    public void clearTiles(boolean invalidate) {
        // Invalidates only when there was something to remove, so clearing an empty list never
        // forces a redraw.
        if (this.mTiles != null && !this.mTiles.isEmpty()) {
            this.mTiles.clear();
            if (invalidate) {
                invalidate();
            }
        }
    }

    public boolean isTilesEnabled() {
        return this.mTilesEnabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Tiles are drawn after the base image so they cover it. A null source rectangle draws the
        // whole bitmap scaled into the tile's view rectangle.
        super.onDraw(canvas);
        if (this.mTilesEnabled) {
            if (this.mTiles != null && !this.mTiles.isEmpty()) {
                int visibleTileCount = 0;
                Iterator<Tile> it = this.mTiles.iterator();
                while (it.hasNext()) {
                    Tile tile = it.next();
                    Rect sourceToViewRect = sourceToViewRect(tile.rect, this.mReusableRect);
                    Rect rect = this.mVisibleRect;
                    if (sourceToViewRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                        canvas.drawBitmap(tile.bitmap, null, sourceToViewRect, this.mPaint);
                        visibleTileCount++;
                    }
                }
                // The visible count is built and logged only when verbose logging is on, which
                // keeps the string work out of normal draws.
                if (Log.isVerbose()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("visible tile count: ");
                    sb.append(visibleTileCount);
                    Log.verbose(sb.toString());
                }
            }
        }
    }

    public void setFullSize(int width, int height) {
        this.mFullSizeWidth = width;
        this.mFullSizeHeight = height;
    }

    public void setTilesEnabled(boolean enabled) {
        // Redraws only on an actual change, so repeated calls with the same value cost nothing.
        if (enabled != this.mTilesEnabled) {
            this.mTilesEnabled = enabled;
            invalidate();
        }
    }

    /**
     * Expects view pixel coordinates, the same space sourceToViewRect produces, since onDraw
     * compares the two directly.
     */
    public void setVisibleRect(int left, int top, int right, int bottom) {
        Rect rect = this.mVisibleRect;
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        invalidate();
    }

    public TilingImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public TilingImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }
}
