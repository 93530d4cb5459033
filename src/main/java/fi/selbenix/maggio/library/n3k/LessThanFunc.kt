/*
 * Exposes opLT as a two-argument function object over non-null operands.
 */
package fi.selbenix.maggio.library.n3k

object LessThanFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opLT(a, b) }
