/*
 * Exposes opDivision as a two-argument function object over non-null operands.
 */
package fi.selbenix.maggio.library.n3k

object DivisionFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opDivision(a, b) }
