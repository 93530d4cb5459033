/*
 * Exposes opLTE as a two-argument function object over non-null operands.
 */
package fi.selbenix.maggio.library.n3k

object LessThanOrEqualFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opLTE(a, b) }
