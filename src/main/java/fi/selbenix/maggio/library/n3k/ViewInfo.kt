/*
 * Holds mutable view state but lets expression evaluation read only the bounds' width.
 */
package fi.selbenix.maggio.library.n3k

// XXX: add safe area insets?
data class ViewInfo(
    var colorMode: ColorMode,
    var scale: Double,
    var bounds: LayoutRect
) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        // Bounds is read on each call, so a reassigned value shows in later lookups.
        return when (name) {
            "width" -> bounds.width
            else -> null
        }
    }
}
