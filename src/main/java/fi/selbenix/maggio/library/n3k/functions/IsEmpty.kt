package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

/**
 * Returns `true` if ALL of the (zero or more) argument values are "empty".
 * A `null` returns `true`.
 * An `Int`, `Double`, or other numeric value returns `false`, even zero.
 * A `String`, `List`, `Map` or `Set` returns `true` only if it's empty.
 * Every other type returns `false`.
 */
val isEmptyFunc: AnyFunc = object : AnyFunc {
    // With no arguments, all() gives true, so calling this with nothing counts as empty.
    override fun run(args: List<Any?>): Any {
        return args
            .all {
                // Zero and false fall to the else branch and are not empty; only absence or empty
                // containers count.
                when (it) {
                    null -> true
                    is String -> it.isEmpty()
                    is List<*> -> it.isEmpty()
                    is Map<*, *> -> it.isEmpty()
                    is Set<*> -> it.isEmpty()
                    else -> false
                }
            }
    }
}
