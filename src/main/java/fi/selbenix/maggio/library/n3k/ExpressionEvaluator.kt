/*
 * Evaluates expression trees against an EvaluationContext, turning nodes, literal atoms and chains
 * of named, indexed and called references into plain values. A node either resolves an atom or
 * hands its operator to opNodeFunc, which picks a strategy. Most operators evaluate both sides
 * eagerly and pass the two non-null values to an op* function, while AND, OR and nil-coalescing
 * control their own evaluation order. References look up a name in context.namespace and then walk
 * a chain of specifiers recursively, each step consuming the value produced by the previous one.
 * Arithmetic keeps matching Int, Double or Float pairs in their type, otherwise widens both sides
 * to Double, and reports failures as EvaluationError subtypes.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.unsafeCast
import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import kotlin.math.roundToInt
import kotlin.reflect.KClass

/**
 * Only Int, Long, Float and Double convert; Short, Byte, String or any other type give null, which
 * callers read as "not numeric".
 */
fun asDouble(value: Any): Double? {
    return when (value) {
        is Int -> value.toDouble()
        is Long -> value.toDouble()
        is Float -> value.toDouble()
        is Double -> value
        else -> null
    }
}

/**
 * The extension and the top-level function would both compile to a static method taking one
 * Object, so the distinct JVM name keeps their signatures from clashing.
 */
@JvmName("toDoubleOrNull")
fun Any.asDouble(): Double? = asDouble(this)

/**
 * A map qualifies only if every key is a String. An empty map passes that check and becomes an
 * empty MapNamespace, while a map with any non-String key yields null.
 */
fun asNamespace(value: Any): EvaluationNamespace? {
    return when (value) {
        is EvaluationNamespace -> value
        is Map<*, *> -> if (value.keys.all { it is String }) {
            MapNamespace(value.unsafeCast())
        } else {
            null
        }
        else -> null
    }
}

@JvmName("toNamespaceOrNull")
fun Any.asNamespace(): EvaluationNamespace? = asNamespace(this)

/**
 * Builds a BadType from the expected class and the runtime class of the given object.
 */
private fun <E : Any, A : Any> badType(kc: KClass<E>, o: A): EvaluationError.BadType {
    return EvaluationError.BadType(kc.toString(), o::class.toString())
}

/**
 * Reified T lets the is-checks run at runtime; the result is null unless both operands are T, so
 * callers can chain alternatives with ?:.
 */
private inline fun <reified T> boolOp(operation: (T, T) -> Boolean, a: Any, b: Any): Boolean? {
    if (a !is T) return null
    if (b !is T) return null
    return operation(a, b)
}

/**
 * Same type gate as boolOp, for a comparator that returns an ordering Int.
 */
private inline fun <reified T> compareOp(operation: (T, T) -> Int, a: Any, b: Any): Int? {
    if (a !is T) return null
    if (b !is T) return null
    return operation(a, b)
}

/**
 * Atoms resolve directly; operations delegate to the operator overload, which picks the matching
 * strategy.
 */
fun evaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any? {
    return when (expression) {
        is ExpressionTreeNode.Atom -> {
            return evaluate(expression.atom, context)
        }
        is ExpressionTreeNode.Operation -> {
            evaluate(expression.op, expression.p1, expression.p2, context)
        }
    }
}

internal fun evaluateAnd(
    expression1: ExpressionTreeNode,
    expression2: ExpressionTreeNode,
    context: EvaluationContext
): Any {
    // The left side must be a non-null Boolean: null raises MissingValue, and any other type
    // raises InvalidOperation.
    val p1 = evaluate(expression1, context) ?: throw EvaluationError.MissingValue(expression1)
    val b1 = p1 as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, expression1, expression2)
    // Short-circuit: a false left side returns false without evaluating the right side, so errors
    // or missing values there are never raised.
    if (!b1) return b1
    val p2 = evaluate(expression2, context) ?: throw EvaluationError.MissingValue(expression2)
    val b2 = p2 as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, expression1, expression2)
    return b1 && b2
}

/**
 * Used where a node must decide a branch; a non-Boolean value throws BadExpressionType carrying
 * the node and both class names.
 */
fun evaluateConditional(conditional: ExpressionTreeNode, context: EvaluationContext): Boolean {
    val value = requireEvaluate(conditional, context)
    return value as? Boolean
        ?: throw badType(conditional, Boolean::class, value::class)
}

internal fun evaluateNilCoalesce(
    expression1: ExpressionTreeNode,
    expression2: ExpressionTreeNode,
    context: EvaluationContext
): Any {
    // Only a null result falls through, so an exception thrown while evaluating the first node
    // still propagates. If both sides are null, the error names the second node.
    return evaluate(expression1, context)
        ?: evaluate(expression2, context)
        ?: throw EvaluationError.MissingValue(expression2)
}

internal fun evaluateOr(
    expression1: ExpressionTreeNode,
    expression2: ExpressionTreeNode,
    context: EvaluationContext
): Any {
    val p1 = evaluate(expression1, context) ?: throw EvaluationError.MissingValue(expression1)
    val b1 = p1 as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, expression1, expression2)
    // Short-circuits on true, mirroring evaluateAnd, so the right side runs only when the left is
    // false.
    if (b1) return b1
    val p2 = evaluate(expression2, context) ?: throw EvaluationError.MissingValue(expression2)
    val b2 = p2 as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, expression1, expression2)
    return b1 || b2
}

/**
 * Same widening as asDouble but throws BadType instead of returning null: 3 becomes 3.0, while "x"
 * fails.
 */
fun forceAsDouble(value: Any): Double {
    return asDouble(value) ?: throw EvaluationError.BadType("Double or Int", value::class.toString())
}

/**
 * These helpers are passed by reference to numericComparison after both sides are widened to
 * Double.
 */
internal fun greaterThan(a: Double, b: Double): Boolean = a.compareTo(b) > 0

internal fun greaterThanOrEqual(a: Double, b: Double): Boolean = a.compareTo(b) >= 0

internal fun lessThan(a: Double, b: Double): Boolean = a.compareTo(b) < 0

internal fun lessThanOrEqual(a: Double, b: Double): Boolean = a.compareTo(b) <= 0

// Evaluates both operands, requiring non-null values, before applying the operation.
private fun normalEvaluator(operation: (Any, Any) -> Any): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? =
    { node1, node2, context ->
        val p1 = evaluate(node1, context) ?: throw EvaluationError.MissingValue(node1)
        val p2 = evaluate(node2, context) ?: throw EvaluationError.MissingValue(node2)
        operation(p1, p2)
    }

// Only applies when at least one side is null; otherwise yields null.
private fun nullComparison(comparison: (Boolean, Boolean) -> Boolean, a: Any?, b: Any?): Boolean? {
    if (a != null && b != null) return null
    // Example: with the lambda a == b, a null against a null passes true and true and yields true.
    return comparison(a == null, b == null)
}

private fun numericComparison(comparison: (Double, Double) -> Boolean, a: Any, b: Any): Boolean? {
    // Example: 3 and 2.5 become 3.0 and 2.5 before comparing. The result is null if either side is
    // not one of the asDouble kinds.
    val aDouble = asDouble(a) ?: return null
    val bDouble = asDouble(b) ?: return null
    return comparison(aDouble, bDouble)
}

/**
 * Type-gated helper for operations whose result keeps the operands' type.
 */
private inline fun <reified T> op(operation: (T, T) -> T, a: Any, b: Any): T? {
    if (a !is T) return null
    if (b !is T) return null
    return operation(a, b)
}

internal fun opAddition(a: Any, b: Any): Any {
    return when {
        // Same-type Int, Double or Float pairs keep their type, and Int addition wraps on overflow
        // as Kotlin Int does. Mixed or Long operands go through opAsDouble, so 3 + 4L gives 7.0,
        // and a String on either side throws.
        a is Int && b is Int -> a + b
        a is Double && b is Double -> a + b
        a is Float && b is Float -> a + b
        else -> opAsDouble({ a, b -> a + b }, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, a, b)
    }
}

/**
 * Returns null if either side does not widen, which leaves the caller to throw.
 */
private fun opAsDouble(operation: (Double, Double) -> Double, a: Any, b: Any): Double? {
    val aDouble = asDouble(a) ?: return null
    val bDouble = asDouble(b) ?: return null
    return operation(aDouble, bDouble)
}

internal fun opDivision(a: Any, b: Any): Any {
    return when {
        // Int by Int truncates toward zero, so 7 / 2 is 3, and a zero divisor throws
        // ArithmeticException. Any widened pair gives 7 / 2.0 = 3.5, and dividing by 0.0 yields
        // infinity or NaN.
        a is Int && b is Int -> a / b
        a is Double && b is Double -> a / b
        a is Float && b is Float -> a / b
        else -> opAsDouble({ a, b -> a / b }, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, a, b)
    }
}

internal fun opEquals(a: Any, b: Any): Any {
    return when {
        // Mixed numeric pairs compare after widening, so 2 equals 2.0. A String against a number
        // matches no branch and throws InvalidOperation.
        a is Int && b is Int -> a == b
        a is Double && b is Double -> a.equals(b)
        a is String && b is String -> a == b
        else -> nullComparison({ a, b -> a == b }, a, b)
            ?: numericComparison({ a, b -> a == b }, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.EQUALS, a, b)
    }
}

internal fun opGT(a: Any, b: Any): Any {
    return when {
        // Int pairs and Double pairs compare directly; other numeric mixes widen to Double, so 3 >
        // 2.5 is true. Non-numeric operands, including two Strings, throw.
        a is Int && b is Int -> a.compareTo(b) > 0
        a is Double && b is Double -> a.compareTo(b) > 0
        else -> numericComparison(::greaterThan, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LT, a, b)
    }
}

internal fun opGTE(a: Any, b: Any): Any {
    return when {
        // Same dispatch as opGT with an inclusive bound, so 2 >= 2.0 is true after widening.
        a is Int && b is Int -> a.compareTo(b) >= 0
        a is Double && b is Double -> a.compareTo(b) >= 0
        else -> numericComparison(::greaterThanOrEqual, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GTE, a, b)
    }
}

internal fun opLT(a: Any, b: Any): Any {
    return when {
        // Same dispatch as opGT with the order reversed.
        a is Int && b is Int -> a.compareTo(b) < 0
        a is Double && b is Double -> a.compareTo(b) < 0
        else -> numericComparison(::lessThan, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LT, a, b)
    }
}

internal fun opLTE(a: Any, b: Any): Any {
    return when {
        // Same dispatch as opGTE with the order reversed.
        a is Int && b is Int -> a.compareTo(b) <= 0
        a is Double && b is Double -> a.compareTo(b) <= 0
        else -> numericComparison(::lessThanOrEqual, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LTE, a, b)
    }
}

internal fun opMultiplication(a: Any, b: Any): Any {
    return when {
        // Int multiplication wraps on overflow; mixed kinds widen, so 2 * 1.5 gives 3.0.
        a is Int && b is Int -> a * b
        a is Double && b is Double -> a * b
        a is Float && b is Float -> a * b
        else -> opAsDouble({ a, b -> a * b }, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, a, b)
    }
}

/**
 * AND, OR and NIL_COALESCE map to their own evaluators because they may skip the right side or
 * accept a null left side. Every other operator goes through normalEvaluator, which rejects a null
 * on either side before the op* function runs. The when is an exhaustive expression over the enum,
 * so a new operator needs a branch here.
 */
private fun opNodeFunc(operator: ExpressionOperator): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? {
    return when (operator) {
        ExpressionOperator.ADDITION -> normalEvaluator(::opAddition)
        ExpressionOperator.SUBTRACTION -> normalEvaluator(::opSubtraction)
        ExpressionOperator.DIVISION -> normalEvaluator(::opDivision)
        ExpressionOperator.MULTIPLICATION -> normalEvaluator(::opMultiplication)
        ExpressionOperator.EQUALS -> normalEvaluator(::opEquals)
        ExpressionOperator.NOT_EQUALS -> normalEvaluator(::opNotEquals)
        ExpressionOperator.GT -> normalEvaluator(::opGT)
        ExpressionOperator.GTE -> normalEvaluator(::opGTE)
        ExpressionOperator.LT -> normalEvaluator(::opLT)
        ExpressionOperator.LTE -> normalEvaluator(::opLTE)
        ExpressionOperator.AND -> ::evaluateAnd
        ExpressionOperator.OR -> ::evaluateOr
        ExpressionOperator.NIL_COALESCE -> ::evaluateNilCoalesce
    }
}

internal fun opNotEquals(a: Any, b: Any): Any {
    return when {
        // Mirrors opEquals and negates each outcome, so 2 against 2.0 gives false and a String
        // against a number still throws.
        a is Int && b is Int -> a != b
        a is Double && b is Double -> !a.equals(b)
        a is String && b is String -> a != b
        else -> nullComparison({ a, b -> a == b }, a, b)?.let { !it }
            ?: numericComparison({ a, b -> a == b }, a, b)?.let { !it }
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.NOT_EQUALS, a, b)
    }
}

internal fun opSubtraction(a: Any, b: Any): Any {
    return when {
        // Same-type pairs keep their type, while 5 - 2.5 widens and gives 2.5.
        a is Int && b is Int -> a - b
        a is Double && b is Double -> a - b
        a is Float && b is Float -> a - b
        else -> opAsDouble({ a, b -> a - b }, a, b)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, a, b)
    }
}

@JvmName("evaluateNode")
fun ExpressionTreeNode.evaluate(context: EvaluationContext): Any? = evaluate(this, context)

@JvmName("requireEvaluateNode")
fun ExpressionTreeNode.requireEvaluate(context: EvaluationContext): Any = requireEvaluate(this, context)

/**
 * Turns a null result into MissingValue naming the node. Conditionals and index expressions use it
 * because absence is not allowed there.
 */
fun requireEvaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any {
    return evaluate(expression, context) ?: throw EvaluationError.MissingValue(expression)
}

/**
 * Unlike the private overload, this takes the node and two KClass values, so the error can point
 * at the failing expression.
 */
fun <E : Any, A : Any> badType(
    expression: ExpressionTreeNode,
    expected: KClass<E>,
    actual: KClass<A>
): EvaluationError.BadExpressionType =
    EvaluationError.BadExpressionType(expression, expected.toString(), actual.toString())

fun evaluate(atom: ExpressionTreeAtom, context: EvaluationContext): Any? {
    // Number and String atoms return their stored values, a number with a unit goes through
    // context.scaler, and references go to the namespace lookup.
    return when (atom) {
        is ExpressionTreeAtom.Number -> atom.number
        is ExpressionTreeAtom.String -> atom.string
        is ExpressionTreeAtom.NumberAndUnit -> context.scaler.scale(atom.number, atom.unit)
        is ExpressionTreeAtom.Reference -> evaluate(atom.reference, context)
    }
}

fun evaluate(reference: ExpressionTreeReference, context: EvaluationContext): Any? {
    // Root lookup: a null from the namespace is treated as a missing value.
    val value = context.namespace.get(reference.name)
    val specifier = reference.specifier
    if (value != null) {
        return if (specifier != null) {
            evaluate(specifier, context, value)
        } else {
            value
        }
    } else {
        // A missing root value is tolerated when nothing follows it or when the first specifier is
        // optional. Otherwise a chain such as a.b with a absent throws MissingReferenceValue.
        if (specifier == null || specifier.isOptional) {
            return null
        } else {
            throw EvaluationError.MissingReferenceValue(reference)
        }
    }
}

fun evaluate(specifier: ExpressionTreeReferenceSpecifier, context: EvaluationContext, value: Any): Any? {
    when (specifier) {
        is ExpressionTreeReferenceSpecifier.Name -> {
            // Name steps accept any EvaluationNamespace or a String-keyed Map through asNamespace;
            // other values throw BadType.
            val valueNamespace = asNamespace(value)
                ?: throw EvaluationError.BadType(EvaluationNamespace::class.toString(), value::class.toString())
            val namespaceValue = valueNamespace.get(specifier.name)
            val nextSpecifier = specifier.specifier
            if (namespaceValue != null) {
                return if (nextSpecifier != null) {
                    evaluate(nextSpecifier, context, namespaceValue)
                } else {
                    namespaceValue
                }
            } else {
                // The same rule holds at every step: a null ends the chain quietly if this is the
                // last step or the step is optional. It throws only when a non-optional step would
                // have to continue past it.
                if (specifier.optional || nextSpecifier == null) {
                    return null
                } else {
                    throw EvaluationError.MissingSpecifierValue(specifier)
                }
            }
        }
        is ExpressionTreeReferenceSpecifier.Index -> {
            if (value is List<*>) {
                // The index is an expression evaluated in the same context and must be non-null. A
                // Double is rounded, so 1.6 selects element 2, and other types such as a String
                // throw BadType.
                val evaluatedIndex = requireEvaluate(specifier.value, context).let {
                    when (it) {
                        is Int -> {
                            it
                        }
                        is Double -> {
                            it.roundToInt()
                        }
                        else -> throw EvaluationError.BadType(Int::class.toString(), it::class.toString())
                    }
                }
                // A negative index or one at or past size throws IndexOutOfBounds even when the
                // specifier is optional; optional covers only a null element.
                if (evaluatedIndex >= 0 && value.size > evaluatedIndex) {
                    val arrayElement = value[evaluatedIndex]
                    val nextSpecifier = specifier.specifier
                    if (arrayElement != null) {
                        return if (nextSpecifier != null) {
                            evaluate(nextSpecifier, context, arrayElement)
                        } else {
                            arrayElement
                        }
                    } else {
                        if (specifier.optional || nextSpecifier == null) {
                            return null
                        } else {
                            throw EvaluationError.MissingSpecifierValue(specifier)
                        }
                    }
                } else {
                    throw EvaluationError.IndexOutOfBounds(value, evaluatedIndex)
                }
            } else {
                throw EvaluationError.BadType("List<Any>", value::class.toString())
            }
        }
        is ExpressionTreeReferenceSpecifier.Call -> {
            // A value that is an AnyFunc is tried first; only otherwise is it checked for Macro.
            val function = value as? AnyFunc
            val nextSpecifier = specifier.specifier
            return if (function != null) {
                // Arguments are evaluated eagerly with evaluate, so a parameter that resolves to
                // null is passed as null instead of raising MissingValue.
                val funcValue = function.run(specifier.parameters.map { evaluate(it, context) })
                if (funcValue != null) {
                    if (nextSpecifier != null) {
                        evaluate(nextSpecifier, context, funcValue)
                    } else {
                        funcValue
                    }
                } else {
                    if (specifier.optional || nextSpecifier == null) {
                        null
                    } else {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                }
            } else {
                if (value !is Macro) {
                    throw EvaluationError.BadType("AnyFunc or Macro", value::class.toString())
                }
                // A macro instead receives the unevaluated parameter nodes and the context, so the
                // macro decides what to evaluate and when.
                val macroValue = value.run(specifier.parameters, context)
                if (macroValue != null) {
                    if (nextSpecifier != null) {
                        evaluate(nextSpecifier, context, macroValue)
                    } else {
                        macroValue
                    }
                } else {
                    // A null macro result follows the same optional/last-step rule as the other
                    // specifiers.
                    if (specifier.optional || nextSpecifier == null) {
                        null
                    } else {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                }
            }
        }
    }
}

fun evaluate(
    operator: ExpressionOperator,
    node1: ExpressionTreeNode,
    node2: ExpressionTreeNode,
    context: EvaluationContext
): Any? {
    // The strategy is looked up on each call and applied at once. Both operand nodes are passed
    // unevaluated so the strategy controls evaluation.
    return opNodeFunc(operator)(node1, node2, context)
}
