/*
 * Compares a Boolean with any value through Boolean.equals, so non-Boolean values give false.
 */
package fi.selbenix.maggio.library.n3k

object BooleanEqualsFunc : (Boolean, Any?) -> Boolean by Boolean::equals
