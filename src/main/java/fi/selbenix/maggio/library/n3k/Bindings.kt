/*
 * Builds a table of named values by evaluating expression bindings in order, so each binding can
 * use the names bound before it, and wraps the result in a BindingsEvaluationContext. Conditional
 * bindings are first filtered by evaluating each conditional, and the enabled groups are flattened
 * before evaluation. The try variants catch any exception, log a warning and return bindings built
 * over EmptyNamespace with no names. run lets a block read these values while writing into a scope
 * of its own, then copies that scope's local values into the caller's namespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalBindings
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

class Bindings(val context: BindingsEvaluationContext) {
	val values: Map<String, Any?>
		get() = this.context.splitNamespace.allLocalValues

	/**
	 * Inside the block, reads try the caller's namespace first and then these binding values, and
	 * writes go to the caller's namespace; after the block, the local scope's own values are also
	 * put into it.
	 */
	fun <T: Any?> run(namespace: SplitNamespace, block: (SplitNamespace) -> T): T {
		val namespaceUsingLocals = BindingsNamespace(namespace, MapNamespace(this.values))
		val localNamespace = SplitNamespace(namespaceUsingLocals, mapOf())
		val result = block(localNamespace)
		namespace.putAll(localNamespace.allLocalValues)
		return result
	}

	companion object {
		fun tryWithConditionalBindings(conditionalBindings: List<ConditionalBindings>, log: StylingLog, evaluationContext: EvaluationContext): Bindings {
			return try {
				Bindings.makeWithConditionalBindings(conditionalBindings, evaluationContext)
			} catch (exception: Exception) {
				log.warn("Failed to add conditional bindings", exception)
				// Unlike the success path, this context does not overlay the caller's namespace,
				// so the caller's names cannot be reached through it.
				Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf()))
			}
		}

		fun makeWithConditionalBindings(conditionalBindings: List<ConditionalBindings>, evaluationContext: EvaluationContext): Bindings {
			// Groups whose conditional evaluates false are dropped entirely; the enabled groups
			// keep their order, which decides the order of evaluation below.
			val enabledContent = conditionalBindings.filter { evaluateConditional(it.conditional, evaluationContext) }
			val content = enabledContent.flatMap { it.content }
			return Bindings.makeWithSpecBidings(content, evaluationContext)
		}

		fun tryWithSpec(spec: LayoutSpecification, log: StylingLog, evaluationContext: EvaluationContext): Bindings {
			return Bindings.tryWithConditionalBindings(spec.bindings, log, evaluationContext)
		}

		fun tryWithSpecBindings(specBindings: List<Map<String, ExpressionTreeNode>>, log: StylingLog, evaluationContext: EvaluationContext): Bindings {
			return try {
				Bindings.makeWithSpecBidings(specBindings, evaluationContext)
			} catch (exception: Exception) {
				log.warn("Failed to add spec bindings", exception)
				Bindings(BindingsEvaluationContext.makeWithOnlyNames(evaluationContext, mapOf()))
			}
		}

		fun makeWithSpecBidings(specBindings: List<Map<String, ExpressionTreeNode>>, evaluationContext: EvaluationContext): Bindings {
			// LinkedHashMap keeps the order in which names were first bound; a name bound again is
			// overwritten in place and keeps its original position.
			val mutableNames = LinkedHashMap<String, Any?>()
			var currentContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, mutableNames)

			for (values in specBindings) {
				for (value in values) {
					// The context overlays every name bound so far, so for [{a: 1}, {b: a + 1}], b
					// is evaluated after a is stored and gets 2.
					val newBinding = evaluate(value.value, currentContext)
					mutableNames[value.key] = newBinding

					currentContext = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, mutableNames)
				}
			}

			return Bindings(currentContext)
		}

		fun makeWithNames(names: Map<String, Any?>, evaluationContext: EvaluationContext): Bindings {
			val context = BindingsEvaluationContext.makeWithOverlayNames(evaluationContext, names)
			return Bindings(context)
		}
	}
}
