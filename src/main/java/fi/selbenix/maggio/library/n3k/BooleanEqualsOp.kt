/*
 * Uses boxed equals, so a number or the string "true" never matches a Boolean.
 */
package fi.selbenix.maggio.library.n3k

/**
 * True only when p2 is a Boolean with the same value; null gives false.
 */
internal object BooleanEqualsOp : Function2<Boolean, Any?, Boolean> {
    override fun invoke(p1: Boolean, p2: Any?): Boolean{
        return p1.equals(p2)
    }
}
