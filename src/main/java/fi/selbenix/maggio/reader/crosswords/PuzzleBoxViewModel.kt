/*
 * Holds the display state of one puzzle box: index, id, area, color, focus and character.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect

class PuzzleBoxViewModel (
        val idx: Int,
        val id: String,
        val rect: Rect,
        var backgroundColor: Int,
        var hasFocus: Boolean,
        var char: String
)
