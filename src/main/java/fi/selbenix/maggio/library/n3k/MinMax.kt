/*
 * Holds a lower and an upper Double bound as one value.
 */
package fi.selbenix.maggio.library.n3k

data class MinMax(val min: Double, val max: Double)
