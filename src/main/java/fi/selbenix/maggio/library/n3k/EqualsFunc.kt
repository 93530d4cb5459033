/*
 * Exposes opEquals as a two-argument function object over non-null operands.
 */
package fi.selbenix.maggio.library.n3k

object EqualsFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opEquals(a, b) }
