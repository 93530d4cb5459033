/*
 * Exposes opNotEquals as a two-argument function object over non-null operands.
 */
package fi.selbenix.maggio.library.n3k

object NotEqualsFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opNotEquals(a, b) }
