/*
 * Returns true when every argument is null, and also when there are none.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

val isNilFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any {
        return args.all { it == null }
    }
}
