/*
 * Exposes opSubtraction as a two-argument function object over non-null operands.
 */
package fi.selbenix.maggio.library.n3k

object SubtractionFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opSubtraction(a, b) }
