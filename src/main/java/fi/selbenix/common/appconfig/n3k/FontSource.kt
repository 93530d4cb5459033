/*
 * Holds one font file with its style and its numeric weight.
 */
package fi.selbenix.common.appconfig.n3k

data class FontSource(val file: String, val style: FontStyle, val weight: Int)
