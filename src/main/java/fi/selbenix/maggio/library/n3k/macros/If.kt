/*
 * Evaluates a three-argument conditional. The first argument must evaluate to a non-null Boolean.
 * Then only the chosen branch is evaluated, in the same context, so the other branch's side
 * effects and errors never occur.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

object If : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 3) {
            throw RunError.BadNumberOfArguments(3, args.size)
        }

        // A null condition is an error rather than being treated as false.
        val cond = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        val castedCond = cond as? Boolean ?: throw RunError.ParameterConversionFailure(0, cond, Boolean::class.toString())

        return evaluate(if (castedCond) { args[1] } else { args[2] }, context)
    }
}
