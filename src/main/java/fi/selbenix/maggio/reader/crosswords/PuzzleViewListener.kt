/*
 * Callbacks that carry a puzzle view's box taps, typed characters, and back and orientation-switch
 * requests.
 */
package fi.selbenix.maggio.reader.crosswords

/**
 * Events a PuzzleView reports to its controller.
 */
interface PuzzleViewListener {
    fun boxTapped(boxId: String)
    fun charChanged(boxId: String, char: String)
    fun goBack()
    fun switchOrientation()
}
