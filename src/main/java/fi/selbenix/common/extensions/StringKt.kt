/*
 * Returns the string only when it is non-null and non-blank, and then runs the block on it.
 */
package fi.selbenix.common.extensions

inline fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? = ifNotNullOrBlank()?.also(block)

fun String?.ifNotNullOrBlank(): String? = takeUnless { it == null || it.isBlank() }
