/*
 * Holds the width, separator and sides measurements of a column layout.
 */
package fi.selbenix.maggio.library.n3k

data class Columns(
    val width: Double,
    val separator: Double,
    val sides: Double,
)
