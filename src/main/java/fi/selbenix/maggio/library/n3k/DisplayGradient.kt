package fi.selbenix.maggio.library.n3k

/**
 * A gradient in a particular display context.
 */
data class DisplayGradient(
    val startPoint: LayoutPoint,
    val endPoint: LayoutPoint,
    val type: DisplayGradientType,
    val colors: List<DisplayColorVariants>,
    val locations: List<Double>,
)
