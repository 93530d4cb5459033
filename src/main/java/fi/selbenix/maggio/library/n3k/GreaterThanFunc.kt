package fi.selbenix.maggio.library.n3k

/**
 * Named singleton over opGT; null operands cannot reach it.
 */
object GreaterThanFunc : (Any, Any) -> Any? by { a: Any, b: Any -> opGT(a, b) }
