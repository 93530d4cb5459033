/*
 * Returns the length of a String, counted by stringLength, or the size of a List. Null gives null,
 * and any other type, including Map, throws.
 */
package fi.selbenix.maggio.library.n3k.functions

import android.icu.text.BreakIterator
import android.os.Build
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

val lengthFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        if (args[0] == null) {
            return null
        }
        val count =
            when (val arg = args[0]) {
                is String -> arg.stringLength()
                is List<*> -> arg.size
                else -> null
            } ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
        return count
    }
}

// Counts user-perceived characters where the platform supports it, otherwise UTF-16 units.
fun String.stringLength(): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(this)
        var count = 0
        // Each next() moves to the following boundary, so an empty string gives 0, and e plus a
        // combining accent counts 1 where length gives 2.
        while (iterator.next() != BreakIterator.DONE) {
            count++
        }
        return count
    } else {
        return this.length
    }
}
