/*
 * Immutable font name, size and color int for styling a label.
 */
package fi.selbenix.maggio.library.model

class LabelStyleConfig(fontName: String, fontSize: Double, color: Int) {
    val color: Int = color
    val fontName: String = fontName
    val fontSize: Double = fontSize
}
