/*
 * One query parameter, whose value is null when the parameter had no "=" separator.
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
