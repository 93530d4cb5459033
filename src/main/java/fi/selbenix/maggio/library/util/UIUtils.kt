/*
 * View helpers that read the action bar height from the theme and estimate the pixel height of
 * text wrapped to a width. A third helper smoothly scrolls a RecyclerView to the top, jumping
 * closer first when the list is far down.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

object UIUtils {
@JvmStatic
fun actionBarHeight(context: Context): Int {
    val styledAttributes = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
    // Falls back to 0 when the theme defines no actionBarSize.
    val actionBarHeight = styledAttributes.getDimension(0, 0f).toInt()
    styledAttributes.recycle()
    return actionBarHeight
}

@JvmStatic
fun getTextHeight(text: String, width: Int, textSize: Float, typeface: Typeface?): Int {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)

    paint.textSize = textSize
    paint.typeface = typeface

    val length = text.length
    var start = 0
    var lineCount = 0

    while (start < length) {
        // breakText measures forward from start and returns how many characters fit in the width,
        // and each pass counts one line.
        val numCharsFit = paint.breakText(text, start, length, true,
                width.toFloat(), null)
        start += numCharsFit
        lineCount++
        if (numCharsFit == 0) {
            break
        }
    }

    // Height is line count times font spacing, rounded up; for example, 3 lines at 18.5 px spacing
    // gives 55.5, which becomes 56.
    return kotlin.math.ceil((lineCount * paint.fontSpacing).toDouble()).toInt()
}

@JvmStatic
fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
    recyclerView ?: return

    val linearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
        override fun getVerticalSnapPreference(): Int {
            return LinearSmoothScroller.SNAP_TO_START
        }
    }

    linearSmoothScroller.targetPosition = 0
    val firstVisibleNewsItemPosition = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
    // When the first visible item is more than three times the visible child count down, it jumps
    // there instantly so the smooth scroll stays short. For example, with 10 children visible and
    // the first at 45, it jumps to 30.
    if (firstVisibleNewsItemPosition > recyclerView.childCount * 3) {
        recyclerView.scrollToPosition(recyclerView.childCount * 3)
    }
    // Without a layout manager no scroll happens.
    recyclerView.layoutManager?.startSmoothScroll(linearSmoothScroller)
}
}
