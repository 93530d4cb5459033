/*
 * Models element padding as one of three shapes: one value, a vertical and horizontal pair, or
 * four per-side values, each a ParsedPadding.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ElementPadding {
    data class Single(val padding: ParsedPadding) : ElementPadding()
    data class Directional(
        val vertical: ParsedPadding,
        val horizontal: ParsedPadding
    ) : ElementPadding()
    data class AllSides(
        val top: ParsedPadding,
        val right: ParsedPadding,
        val bottom: ParsedPadding,
        val left: ParsedPadding
    ) : ElementPadding()

    /**
     * Each accessor is a safe cast, giving the matching shape or null, so callers can test one
     * shape without a full when.
     */
    val asAllSides: AllSides?
        get() {
            return this as? AllSides
        }

    val asDirectional: Directional?
        get() {
            return this as? Directional
        }

    val asSingle: Single?
        get() {
            return this as? Single
        }
}
