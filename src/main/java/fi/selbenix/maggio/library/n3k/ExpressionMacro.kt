/*
 * Runs a stored expression as a macro. The arguments are evaluated in the caller's context and
 * bound by position to the template parameter names. The expression is then evaluated with those
 * bindings overlaid on that context.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

data class ExpressionMacro(
    val expression: ExpressionTreeNode,
    val templateParams: List<String>,
) : Macro {

    /**
     * zip stops at the shorter list, so surplus arguments are evaluated but left unbound. With a
     * repeated parameter name, mapOf keeps the last argument.
     */
    override fun run(
        args: List<ExpressionTreeNode>,
        context: EvaluationContext,
    ): Any? {
        // Binds each evaluated argument to the template parameter at the same position
        val namespace = args.map { evaluate(it, context) }
            .let { templateParams.zip(it) }
            .let { mapOf(*it.toTypedArray()) }
            .let { MapNamespace(it) }
        val newContext = context.withOverlayNamespace(namespace)
        return evaluate(expression, newContext)
    }
}
