/*
 * Walks a bitmap area row by row, left to right, handing out one tile rectangle per nextTile call
 * until the bottom-right corner is reached, and allTiles drains that walk into a list. The cursor
 * fields are shared state, so the walk happens once per instance: afterwards nextTile returns null
 * and allTiles an empty list.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.util.ArrayList;

/**
 * Simple class that splits a bitmap into tiles. Tiles on the right and bottom edges are cut to
 * the bitmap bounds when the bitmap size is not a multiple of the tile size.
 */
public class BitmapTiler {
    public int mBitmapWidth;
    public int mBitmapHeight;

    public int mTileWidth;
    public int mTileHeight;

    public Rect mRect;

    public int mTop;
    public int mBottom;

    public int mLeft;
    public int mRight;

    public BitmapTiler(int bitmapWidth, int bitmapHeight, int tileWidth, int tileHeight) {
        mRect = new Rect();
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;

        mTileWidth = tileWidth;
        mTileHeight = tileHeight;

        mTop = 0;
        mBottom = Math.min(mTop + tileHeight, mBitmapHeight);

        if ((mTileWidth <= 0) || (mTileHeight <= 0)) {
            throw new IllegalArgumentException("cannot create tiles with tile size: " + mTileWidth + "x" + mTileHeight);
        }

        if ((mBitmapWidth <= 0) || (mBitmapHeight <= 0)) {
            throw new IllegalArgumentException("cannot create tiles with bitmap size: " + mBitmapWidth + "x" + mBitmapHeight);
        }
    }


    /**
     * Example: a 250x150 bitmap with 100x100 tiles yields (0,0,100,100), (100,0,200,100) and
     * (200,0,250,100), then wraps to top 100 for three tiles of height 50, then null. The first
     * call works because mRight starts at 0.
     */
    public Rect nextTile() {
        if (mRight == mBitmapWidth && mBottom == mBitmapHeight) {
            return null;
        }

        if (mRight == mBitmapWidth) {
            mRight = 0;
            mTop += mTileHeight;
            mBottom = Math.min(mTop + mTileHeight, mBitmapHeight);
        }

        mLeft = mRight;
        mRight = Math.min(mLeft + mTileWidth, mBitmapWidth);
        mRect.top = mTop;
        mRect.bottom = mBottom;
        mRect.left = mLeft;
        mRect.right = mRight;

        // The same Rect object is overwritten on every call, which is why allTiles copies each one
        // before storing it.
        return mRect;
    }

    public ArrayList<Rect> allTiles() {
        ArrayList<Rect> list = new ArrayList<>();
        Rect crop;
        while ((crop = nextTile()) != null) {
            Log.debug("adding new tile, now: " + list.size() + " " +
                    "size: " + mBitmapWidth + "x" + mBitmapHeight + ", " +
                    "rect: " + crop + ", tile size: " + mTileWidth + "x" + mTileHeight);
            list.add(new Rect(crop));
        }

        return list;
    }
}
