/*
 * Supplies the bitmap and drawing size for an advertisement page: when the page carries an ad ID,
 * the bitmap is the AdManager placeholder image loaded from the issue's ads container path, and
 * the size is the rectangle AdManager fits that bitmap into within the fallback area.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Rect;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

public class AdPageBitmapProvider implements BitmapProvider {
    public final PageOrientation mPageOrientation;

    public AdPageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        if (mPageOrientation.getPage().getAdID() != null) {
            return AdManager.getPlaceholderImage(mPageOrientation.getPage().getAdID(),
                    mPageOrientation.getPage().getIssue().getAdsContainerPath(), false);
        }

        return null;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size fallback) {
        // The fallback's width and height are truncated to int to form the target Rect.
        final Rect size = AdManager.getRectForDrawingPlaceholderImage(bitmap,
                new Rect(0, 0, (int) fallback.width, (int) fallback.height));
        return new Size(size.width(), size.height());
    }
}
