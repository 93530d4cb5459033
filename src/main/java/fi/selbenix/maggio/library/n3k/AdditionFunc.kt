/*
 * Wraps opAddition as a Function2 object that can be used as a plain function value.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Operands are untyped here, so opAddition must branch on their runtime types.
 */
internal object AdditionFunc : Function2<Any, Any, Any?>{
    override fun invoke(p1: Any, p2: Any): Any? {
        return opAddition(p1, p2)
    }
}
