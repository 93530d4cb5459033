/*
 * Lays out nothing itself: the view group leaves the placing of its puzzle children and the
 * handling of outside taps to the two callbacks its creator passes in.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Holds the puzzle views of one page at the page's unscaled size. Its layout pass hands the
 * placing of the puzzles to onLayoutPuzzles; a touch that reaches the container itself, so one
 * outside every puzzle, calls onTouchOutsidePuzzles and is passed on to the views below.
 */
@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    context: Context,
    private val onLayoutPuzzles: () -> Unit,
    private val onTouchOutsidePuzzles: () -> Unit
) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        onLayoutPuzzles()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            onTouchOutsidePuzzles()
        }
        // Returning false leaves the DOWN unconsumed, so the rest of the gesture skips this
        // container and views beneath it can take the touch; the callback therefore runs once per
        // gesture.
        return false
    }
}
