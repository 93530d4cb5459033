/*
 * Draws a TextView's text centered on the measured bounds of its glyphs rather than on font
 * metrics, so the ink sits in the exact middle of the view.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView class that accurately positions its textual contents.
 */
public class PerfectCenterTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private val textBounds: Rect = Rect()
    /**
     * Rebuilt on every draw from the current text.
     */
    private var textString: String = ""

    /**
     * Super is not called, so only this single string is drawn, ignoring gravity, padding and line
     * wrapping.
     */
    override fun onDraw(canvas: Canvas) {
        if (transformationMethod != null) {
            // Applies the transformation, such as all caps, so the measured and drawn strings
            // match.
            textString = transformationMethod.getTransformation(text, this).toString()
        } else {
            textString = text.toString()
        }

        paint.getTextBounds(textString, 0, textString.length, textBounds)
        paint.color = currentTextColor
        // Offsets the bounds' center to the view's center, e.g. width 200 and bounds spanning x
        // 2..82 give x = 100 − 42 = 58; height 60 and bounds spanning y −30..0 give baseline 30 +
        // 15 = 45.
        canvas.drawText(
            textString,
            (width / 2) - textBounds.exactCenterX(),
                height / 2 - textBounds.exactCenterY(),
                paint
            )
    }
}
