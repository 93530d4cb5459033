/*
 * A fun interface, so a Kotlin lambda over the argument list becomes an AnyFunc, as in
 * makeTranslate.
 */
package fi.selbenix.maggio.library.n3k

/**
 * A function that expressions can call: it receives its arguments already evaluated, with null for
 * a missing value, and returns its result, or null for no value. A Macro gets the unevaluated
 * nodes instead.
 */
fun interface AnyFunc {
    fun run(args: List<Any?>): Any?
}
