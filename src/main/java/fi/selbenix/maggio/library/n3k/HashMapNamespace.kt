/*
 * A name lookup backed by a replaceable HashMap. overrideWith copies it, lets other's entries win,
 * then swaps the copy in.
 */
package fi.selbenix.maggio.library.n3k

class HashMapNamespace(values: HashMap<String, Value>): EvaluationNamespace {
	var values: HashMap<String, Value> = values
		private set

	constructor(): this(HashMap())

	override fun get(name: String): Value? {
		return this.values[name]
	}

	fun overrideWith(other: MapNamespace) {
		val v = HashMap(this.values)
		v.putAll(other.values)
		this.values = v
	}
}
