package fi.selbenix.maggio.library.n3k

/**
 * A shadow in a particular display context.
 */
data class DisplayShadow(
    val color: DisplayColorVariants,
    val radius: Double,
    val offset: Size,
)
