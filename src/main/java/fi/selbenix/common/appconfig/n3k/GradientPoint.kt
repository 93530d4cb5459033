/*
 * Holds a gradient point as a pair of x and y doubles.
 */
package fi.selbenix.common.appconfig.n3k

data class GradientPoint(val x: Double, val y: Double)
