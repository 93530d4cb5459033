/*
 * Exposes opMultiplication as a two-argument function object over non-null operands.
 */
package fi.selbenix.maggio.library.n3k

object MultiplicationFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opMultiplication(a, b) }
