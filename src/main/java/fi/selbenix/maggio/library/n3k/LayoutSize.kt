/*
 * A mutable width and height pair, in whatever units callers use.
 */
package fi.selbenix.maggio.library.n3k

data class LayoutSize(var width: Double, var height: Double)
