/*
 * Builds the table of names that expressions can look up: fixed colors, the boolean literals,
 * three macros and the conversion, math, text and color functions. makeStandardFunctions wraps
 * that table in a MapNamespace for evaluation. Each call builds a new map. The given environment's
 * locale is captured by the lowercase and uppercase lambdas, so their case mapping follows that
 * locale rather than the JVM default.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The default environment is the shared DynamicFunctionEnvironment.INSTANCE, so callers only pass
 * one to change behaviour that depends on the locale.
 */
fun makeStandardFunctions(environment: FunctionEnvironment = DynamicFunctionEnvironment.INSTANCE): MapNamespace {
	return MapNamespace(makeStandardFunctionsMap(environment))
}

fun makeStandardFunctionsMap(environment: FunctionEnvironment = DynamicFunctionEnvironment.INSTANCE): Map<String, Value> {

	// With mapOf, a repeated key keeps the later value. Every key here is distinct, so each name
	// is bound exactly once.
	return mapOf(

		// Colors
		"clearColor" to DisplayColorVariants.clear,
		"amberColor" to DisplayColorVariants.single(0xffbf00),
		"azureColor" to DisplayColorVariants.single(0x007fff),
		"blueColor" to DisplayColorVariants.single(0x0000ff),
		"blackColor" to DisplayColorVariants.single(0x000000),
		"cadmiumColor" to DisplayColorVariants.single(0xe30022),
		"celadonColor" to DisplayColorVariants.single(0xace1af),
		"cyanColor" to DisplayColorVariants.single(0x00ffff),
		"greenColor" to DisplayColorVariants.single(0x00ff00),
		"indigoColor" to DisplayColorVariants.single(0x4b0082),
		"lavenderColor" to DisplayColorVariants.single(0xf4bbff),
		"limeColor" to DisplayColorVariants.single(0xbfff00),
		"magentaColor" to DisplayColorVariants.single(0xff00ff),
		"orangeColor" to DisplayColorVariants.single(0xffa500),
		"pinkColor" to DisplayColorVariants.single(0xffc0cb),
		"redColor" to DisplayColorVariants.single(0xff0000),
		"violetColor" to DisplayColorVariants.single(0xee82ee),
		"whiteColor" to DisplayColorVariants.single(0xffffff),

		// Bool literals
		"false" to false,
		"true" to true,

		// Macros
		"if" to If,
		"lastWhere" to LastWhere,
		"optMap" to OptMap,

		// Functions
		"ceil" to wrapDoubleDoubleFunc1(::ceil),

		"color" to colorSingleFunc,
		"colorLightDark" to colorLightDarkFunc,
		"colorWithAlpha" to colorWithAlphaFunc,

		"double" to AnyFunc { args ->
			if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
			// A null argument gives a null result rather than an error, but only after the
			// one-argument check passes. Any other value must convert through asDouble, or the
			// call fails with a conversion error naming parameter 0.
			val value = args[0] ?: return@AnyFunc null
			value.asDouble()
					?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
		},

		"floor" to wrapDoubleDoubleFunc1(::floor),

		"font" to AnyFunc { args ->
			if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
			val value = args[0] ?: return@AnyFunc null
			// Only an actual String is accepted, and it is returned unchanged. No other type is
			// converted to text.
			value as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
		},

		"getAttr" to getAttrFunc,

		"int" to AnyFunc { args ->
			if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
			// An Int passes through unchanged. Otherwise the value goes through asDouble, and
			// Double.toInt truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN gives 0,
			// and out-of-range values clamp to Int.MIN_VALUE or Int.MAX_VALUE.
			val value = args[0] ?: return@AnyFunc null
			((value as? Int) ?: value.asDouble()?.toInt())
					?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
		},

		"isEmpty" to isEmptyFunc,

		"isEven" to wrapIntBoolFunc1 { i: Int -> i % 2 == 0 },

		"isNil" to isNilFunc,

		"isOdd" to wrapIntBoolFunc1 { i: Int -> i % 2 != 0 },

		"length" to lengthFunc,
		"lowercase" to wrapStringStringFunc1 { it: String -> it.toLowerCase(environment.locale) },

		"max" to wrapDoubleDoubleDoubleFunc2(::max),
		"min" to wrapDoubleDoubleDoubleFunc2(::min),

		"not" to AnyFunc { args ->
			if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
			// Null is passed through as null here too, so not(nil) is nil and not an error.
			val arg = args[0] ?: return@AnyFunc null
			// Only a real Boolean is accepted. There is no truthiness, so numbers or strings raise
			// a conversion error.
			val b = arg as? Boolean
					?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.toString())
			b.not()
		},

		"round" to roundFunc,
		"textAlignment" to textAlignmentFunc,
		"uppercase" to wrapStringStringFunc1 { it: String -> it.toUpperCase(environment.locale) }
	)
}
