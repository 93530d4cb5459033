/*
 * Holds a family name together with the font sources that belong to it.
 */
package fi.selbenix.common.appconfig.n3k

data class FontFamily(val familyName: String, val sources: List<FontSource>)
