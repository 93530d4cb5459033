/*
 * Applies an expression to an optional value. If the first argument evaluates to null, the result
 * is null and the second argument is never evaluated. Otherwise the value is bound as "optValue"
 * for the second.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

object OptMap : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        // Unlike If and LastWhere, a null first argument is not an error here.
        return evaluate(args[0], context)?.let {
            val newContext = context.withOverlayNamespace(MapNamespace(mapOf("optValue" to it)))

            evaluate(args[1], newContext)
        }
    }
}
