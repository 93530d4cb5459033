/*
 * Holds one nullable value in a data class, giving equals and copy over it.
 */
package fi.selbenix.common

data class Optional<out T>(val value: T?)
