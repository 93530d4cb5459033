/*
 * Looks up a named attribute: the first argument must convert to an EvaluationNamespace through
 * asNamespace, the second must already be a String, and the result is whatever namespace indexing
 * returns for that name.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace

val getAttrFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val namespace = args[0]?.asNamespace() ?: throw RunError.ParameterConversionFailure(0, args[0], EvaluationNamespace::class.toString())
        val attr = args[1] as? String ?: throw RunError.ParameterConversionFailure(1, args[1], String::class.toString())
        return namespace[attr]
    }
}
