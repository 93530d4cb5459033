package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientKind

/**
 * The symmetry of a gradient; axially-symmetric corresponds to a linear gradient
 */
enum class DisplayGradientType {
    /**
     * The only type so far; the trailing semicolon lets the companion object follow the entries.
     */
    AXIAL,
    ;

    companion object {
        /**
         * Exhaustive mapping, so a new GradientKind fails to compile until it gets a type here.
         */
        fun fromGradientKind(kind: GradientKind): DisplayGradientType {
            return when (kind) {
                GradientKind.LINEAR -> AXIAL
            }
        }
    }
}
