/*
 * Exposes a laid-out item's frame and baselines to expression lookups by name, turning names such
 * as "midX" or "baseline" into absolute coordinates.
 */
package fi.selbenix.maggio.library.n3k

internal data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?,
) : EvaluationNamespace {

    /**
     * Baselines are offsets from the frame's top, so y=100 with firstBaseline=14 gives 114; a
     * missing baseline falls back to maxY, and unknown names give null.
     */
    override operator fun get(name: String): Any? =
        when (name) {
            "width" -> frame.width
            "height" -> frame.height
            "midX" -> frame.midX
            "midY" -> frame.midY
            "minX" -> frame.x
            "minY" -> frame.y
            "maxX" -> frame.maxX
            "maxY" -> frame.maxY
            "x" -> frame.x
            "y" -> frame.y
            "baseline", "firstBaseline" -> if (firstBaseline != null) frame.y + firstBaseline else frame.maxY
            "lastBaseline" -> if (lastBaseline != null) frame.y + lastBaseline else frame.maxY
            else -> null
        }
}
