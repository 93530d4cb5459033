/*
 * Maps one of four exact, case-sensitive strings to a TextAlignment. Null passes through as null,
 * while any other value, such as Left or a number, throws ParameterConversionFailure naming
 * TextAlignment.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

val textAlignmentFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        if (args[0] == null) {
            return null
        }
        val textAlignment =
            when (args[0]) {
                "left" -> TextAlignment.LEFT
                "center" -> TextAlignment.CENTER
                "right" -> TextAlignment.RIGHT
                "justified" -> TextAlignment.JUSTIFIED
                else -> null
            } ?: throw RunError.ParameterConversionFailure(0, args[0], TextAlignment::class.toString())
        return textAlignment
    }
}
