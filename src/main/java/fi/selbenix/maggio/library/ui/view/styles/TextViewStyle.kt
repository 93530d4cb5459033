/*
 * Holds the text appearance settings for a view and derives the font's leading from them.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.model.LineHeightMode

public class TextViewStyle(
        public val typefaceFactory: () -> Typeface,
        public val textSizeSP: Float,
        public val lineHeightMode: LineHeightMode,
        public val color: Int,
        public val uppercase: Boolean,
        context: Context? = null) {

    /**
     * Built once, on first access; when a context is passed, the leading computation reads it
     * during construction, so the factory runs immediately.
     */
    public val typeface: Typeface by lazy(typefaceFactory)

    /**
     * Extra line spacing from the font metrics at textSizeSP, converted through convertDpToPixels;
     * it stays 0 without a context.
     */
    public val leading: Float = run {
        var leading = 0f
        if(context != null) {
            val paint = Paint()
            paint.typeface = typeface
            paint.textSize = Helpers.convertDpToPixels(context, textSizeSP)
            leading = paint.fontMetrics.leading
        }
        leading
    }
}
