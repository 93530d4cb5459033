/*
 * Asks implementations for nothing except a Locale.
 */
package fi.selbenix.maggio.library.n3k

import java.util.Locale

/**
 * What the standard functions need from their surroundings: the locale used by "lowercase" and
 * "uppercase".
 */
interface FunctionEnvironment {
    val locale: Locale
}
