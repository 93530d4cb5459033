/*
 * Compares a Double with any value through Double.equals, so an Int never equals it.
 */
package fi.selbenix.maggio.library.n3k

object DoubleEqualsFunc : (Double, Any?) -> Boolean by Double::equals
