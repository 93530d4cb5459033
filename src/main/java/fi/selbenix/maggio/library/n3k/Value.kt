package fi.selbenix.maggio.library.n3k

/**
 * Anything a name can stand for in an expression: a number, string, bool, color, namespace,
 * function or macro, or null for no value.
 */
typealias Value = Any?
