/*
 * Holds a View together with a position and a scale that callers record through the setters.
 * Nothing here reads the view or changes the stored values on its own, so both stay zero until
 * they are set.
 */
package fi.selbenix.maggio.reader.view;

import android.view.View;

public class AuxiliaryView {
    public float mOriginalScale;
    public int mOriginalX;
    public int mOriginalY;
    public View mView;

    public AuxiliaryView(View view) {
        this.mView = view;
    }

    public float getOriginalScale() {
        return mOriginalScale;
    }

    public int getOriginalX() {
        return mOriginalX;
    }

    public int getOriginalY() {
        return mOriginalY;
    }

    public View getView() {
        return mView;
    }

    public void setOriginalPosition(int x, int y) {
        mOriginalX = x;
        mOriginalY = y;
    }

    public void setOriginalScale(float scale) {
        mOriginalScale = scale;
    }
}
