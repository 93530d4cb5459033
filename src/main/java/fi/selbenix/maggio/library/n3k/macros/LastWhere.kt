/*
 * Returns the last element of a list for which a predicate expression is true, or null if none
 * matches. The first argument is evaluated once and every element is converted to a namespace. The
 * predicate is then evaluated for each element from the end of the list, with that element bound
 * as "element" in an overlay on the caller's context.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace
import fi.selbenix.maggio.library.n3k.evaluate

object LastWhere : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        val list = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        val castedList = list as? List<*> ?: throw RunError.ParameterConversionFailure(0, list, "List<*>")
        // All elements are converted up front, so a single null or non-namespace element fails the
        // whole call, even one the backward search would never reach.
        val namespaceList = castedList.map { element ->
            element?.asNamespace() ?: throw RunError.ParameterConversionFailure(0, list, "List<EvaluationNamespace>")
        }

        namespaceList.reversed().forEach { item ->
            val newContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to item)))
            val result = evaluate(args[1], newContext)
            // A non-Boolean predicate result, null included, aborts the search with an error
            // instead of counting as a non-match.
            val resultCasted = result as? Boolean ?: throw RunError.ReturnValueConversionFailure(result, Boolean::class.toString())

            if (resultCasted) {
                return item
            }
        }

        return null
    }
}
