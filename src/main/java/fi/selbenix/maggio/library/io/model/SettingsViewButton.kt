/*
 * Holds one button's title, type and url as three immutable strings.
 */
package fi.selbenix.maggio.library.io.model

internal data class SettingsViewButton(val title: String, val type: String, val url: String)
