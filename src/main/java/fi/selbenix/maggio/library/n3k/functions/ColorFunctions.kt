/*
 * Exposes three script functions that build colors from script values: one color for both
 * variants, separate light and dark colors, or a color with a new alpha. Each checks the argument
 * count first, then converts arguments through colorFromAny. That helper accepts an Int in packed
 * RGBA form, a String handed to parseColor, or an existing Color.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import fi.selbenix.maggio.library.n3k.parseColor

val colorSingleFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        // Only this function passes null through as a null result; the other two reject a null
        // argument with a conversion error.
        if (args[0] == null) {
            return null
        }
        val color = args[0]?.colorFromAny() ?: throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
        return ColorVariants.single(color)
    }
}

val colorLightDarkFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val light = args[0]?.colorFromAny() ?: throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
        val dark = args[1]?.colorFromAny() ?: throw RunError.ParameterConversionFailure(1, args[1], Color::class.toString())
        return ColorVariants(light, dark)
    }
}

val colorWithAlphaFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val color = args[0]?.colorFromAny() ?: throw RunError.ParameterConversionFailure(0, args[0], Color::class.toString())
        val alpha = args[1]?.asDouble() ?: throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
        // Red, green and blue are copied, and the given Double replaces alpha as is, so the input
        // color's alpha is discarded.
        return Color(red = color.red, green = color.green, blue = color.blue, alpha = alpha)
    }
}

internal fun Any?.colorFromAny(): Color? {
    // Any other type, including Double or Long, yields null, which callers turn into
    // ParameterConversionFailure.
    return when (this) {
        is Int -> this.colorFromInt()
        is String -> parseColor(this)
        is Color -> this
        else -> null
    }
}

// The integer is read as RGBA: red in the highest byte, alpha in the lowest.
fun Int.colorFromInt(): Color {
    val alpha = this and 0xff
    // The mask after shr is needed because shr copies the sign bit: for -1, red is still 255,
    // giving 1.0. For 0x11223344, red is 17/255 and alpha is 68/255.
    val red = (this shr 24) and 0xff
    val green = (this shr 16) and 0xff
    val blue = (this shr 8) and 0xff
    return Color(
        red = red.toDouble() / 255,
        green = green.toDouble() / 255,
        blue = blue.toDouble() / 255,
        alpha = alpha.toDouble() / 255,
    )
}
