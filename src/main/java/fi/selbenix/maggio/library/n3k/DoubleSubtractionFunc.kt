/*
 * Subtracts the second Double from the first as a plain function object.
 */
package fi.selbenix.maggio.library.n3k

object DoubleSubtractionFunc : (Double, Double) -> Double by { a: Double, b: Double -> a - b }
