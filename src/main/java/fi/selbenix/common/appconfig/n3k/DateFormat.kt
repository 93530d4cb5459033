/*
 * Holds a date pattern string and a boolean flag named localize.
 */
package fi.selbenix.common.appconfig.n3k

data class DateFormat(
    val pattern: String,
    val localize: Boolean
)
