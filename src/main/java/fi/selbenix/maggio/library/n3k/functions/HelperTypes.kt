/*
 * Builds AnyFunc adapters that turn a Kotlin function of one or two typed parameters into a script
 * function taking a List of untyped arguments. Each adapter checks the exact argument count and
 * converts each argument, or throws ParameterConversionFailure with its index and expected type,
 * and then calls the wrapped function. One-argument adapters return null for a null argument
 * without calling the function. Two-argument adapters send null into conversion and so reject it.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble

/**
 * The reified In0 is used only to name the expected type in the error, and a converter that
 * returns null for a value it cannot handle makes the call fail.
 */
internal inline fun <reified In0, Out> makeFunc1(noinline f: (In0) -> Out, noinline convert0: (Any?) -> In0): AnyFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            val arg0 = convert0(args[0]) ?: throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())
            return f(arg0)
        }
    }

/**
 * Unlike makeFunc1 there is no null short-circuit, so convert0 and convert1 receive null and
 * decide whether it fails.
 */
internal inline fun <reified In0, reified In1, Out> makeFunc2(noinline f: (In0, In1) -> Out, noinline convert0: (Any?) -> In0, noinline convert1: (Any?) -> In1): AnyFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            }
            val arg0 = convert0(args[0]) ?: throw RunError.ParameterConversionFailure(0, args[0], In0::class.toString())
            val arg1 = convert1(args[1]) ?: throw RunError.ParameterConversionFailure(1, args[1], In1::class.toString())
            return f(arg0, arg1)
        }
    }

internal fun wrapDoubleDoubleFunc1(f: (Double) -> Double): AnyFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            val x = args[0]?.asDouble() ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
            return f(x)
        }
    }

internal fun wrapDoubleDoubleDoubleFunc2(f: (Double, Double) -> Double): AnyFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            }
            val a = args[0]?.asDouble() ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
            val b = args[1]?.asDouble() ?: throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
            return f(a, b)
        }
    }

internal fun wrapIntBoolFunc1(f: (Int) -> Boolean): AnyFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            // as? only accepts a value already boxed as Int; a Long, or a Double such as 3.0,
            // fails rather than being converted.
            val arg0 = args[0] as? Int ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
            return f(arg0)
        }
    }

internal fun wrapStringStringFunc1(f: (String) -> String): AnyFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            // The same strict cast applies here: a number is not turned into text.
            val arg0 = args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            return f(arg0)
        }
    }
