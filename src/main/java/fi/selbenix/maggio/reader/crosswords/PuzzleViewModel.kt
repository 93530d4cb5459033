/*
 * Holds the on-screen state of a crossword: each active box gets a view model with its rectangle
 * scaled to pixels, its typed character and its highlight color. The constructor scales the puzzle
 * rectangle and builds the box view models, which are keyed by box id. Taps and activations clear
 * all highlights, ask the puzzle for the word through the chosen box in the current orientation,
 * and then color that word. Every `modelWith…` method changes this object in place and returns it.
 * Fill state converts the box characters to and from a map of box id to character.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect
import kotlin.math.roundToInt

class PuzzleViewModel(private val puzzle: CrosswordsModel, private val scale: Float) {
    val backgroundColor: Int = 0
    private val focusBoxColor: Int = (0x80FFFF00).toInt()
    private val activeRowBoxColor: Int = (0x80D3D3D3).toInt()
    val boxViewModels: HashMap<String, PuzzleBoxViewModel> = HashMap()
    val rect: Rect
    var orientation: CrosswordsOrientation = CrosswordsOrientation.HORIZONTAL
        private set

    init {
        val puzzleRect = puzzle.rect()
        rect = Rect(
            (puzzleRect.left * scale).roundToInt(),
            (puzzleRect.top * scale).roundToInt(),
            (puzzleRect.right * scale).roundToInt(),
            (puzzleRect.bottom * scale).roundToInt()
        )

        createBoxViewModels()
    }

    /**
     * Scans the boxes and returns the first one with focus. It returns null when no box has focus,
     * for example after modelWithNoFocus.
     */
    val activeBoxView: PuzzleBoxViewModel?
        get() {
        for (box in boxViewModels.values) {
            if (box.hasFocus) {
                return box
            }
        }
        return null
    }


    private fun clearFocus() {
        for (box in boxViewModels.values) {
            box.backgroundColor = 0
            box.hasFocus = false
        }
    }

    private fun createBoxViewModels() {
        // The index counts every box, including inactive ones, so idx matches the position in
        // puzzle.boxes that wordForBox expects. For boxes [active, inactive, active], the active
        // boxes get idx 0 and 2.
        var index = 0
        for (box in puzzle.boxes) {
            if (box.active) {
                val boxRect = box.rect()
                val rect = Rect(
                    (boxRect.left * scale).roundToInt(),
                    (boxRect.top * scale).roundToInt(),
                    (boxRect.right * scale).roundToInt(),
                    (boxRect.bottom * scale).roundToInt()
                )
                val boxModel = PuzzleBoxViewModel(index, box.id, rect, 0, false, "")
                boxViewModels[box.id] = boxModel
            }
            index++
        }
    }

    fun modelWithCharChange(boxId: String, char: String): PuzzleViewModel {
        val boxView = boxViewModels[boxId]
        if (boxView != null) {
            boxView.char = char
        }
        return this
    }

    fun modelWithBoxTapped(boxId: String): PuzzleViewModel {
        val boxView = boxViewModels[boxId]
        if (boxView != null) {
            // Tapping the box that already has focus flips the orientation. The word is then
            // highlighted across instead of down, or down instead of across.
            if (boxView.hasFocus) {
                orientation = if (orientation == CrosswordsOrientation.VERTICAL) {
                    CrosswordsOrientation.HORIZONTAL
                } else {
                    CrosswordsOrientation.VERTICAL
                }
            }
            return modelWithBoxActivated(boxId)
        }
        return modelWithBoxActivated(boxId)
    }

    fun modelWithNoFocus(): PuzzleViewModel {
        clearFocus()
        return this
    }

    fun modelWithBoxActivated(boxId: String): PuzzleViewModel {
        val boxView = boxViewModels[boxId]
        if (boxView != null) {
            // Every box is reset first, so only the new word stays colored and only the tapped box
            // has focus.
            clearFocus()
            val boxIds = puzzle.wordForBox(boxView.idx, orientation)
            for (id in boxIds) {
                // Ids from wordForBox that have no view model, such as inactive boxes, are
                // skipped.
                val box = boxViewModels[id] ?: continue
                if (id == boxId) {
                    box.backgroundColor = focusBoxColor
                    box.hasFocus = true
                } else {
                    box.backgroundColor = activeRowBoxColor
                }
            }
        }
        return this
    }

    /**
     * Boxes missing from the state are cleared to "". Keys in the state that match no box are
     * ignored.
     */
    fun setFillState(state: Map<String, String>) {
        for ((key, value) in boxViewModels) {
            value.char = state[key] ?: ""
        }
    }

    fun fillState(): Map<String, String> {
        return boxViewModels.map {
            it.key to it.value.char
        }.toMap()
    }
}
