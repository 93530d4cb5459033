/*
 * A writable namespace that reads from base and falls back to constants, and writes only to base.
 */
package fi.selbenix.maggio.library.n3k

class BindingsNamespace(var base: EvaluationNamespaceWritable, val constants: EvaluationNamespace): EvaluationNamespaceWritable {
	override fun copy(): EvaluationNamespaceWritable {
		val copiedBase = this.base.copy()
		// Constants are copied only if they are writable; otherwise the copy shares the same
		// constants object.
		val copiedConstants = if (this.constants is EvaluationNamespaceWritable) {
			this.constants.copy()
		} else {
			this.constants
		}
		return BindingsNamespace(copiedBase, copiedConstants)
	}

	override fun get(name: String): Any? {
		// Because of ?:, a name stored in base with a null value also falls through to constants.
		return this.base[name] ?: this.constants[name]
	}

	override fun set(name: String, newValue: Any?) {
		this.base[name] = newValue
	}
}
