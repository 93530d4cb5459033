package fi.selbenix.maggio.library.n3k

/**
 * A shadow in a particular display context.
 */
internal data class DisplayShadow(
    val color: DisplayColorVariants,
    val radius: Double,
    val offset: Size,
)
