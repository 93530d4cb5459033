/*
 * Holds the reader's colour settings, nested inside the app-wide colour configuration.
 */
package fi.selbenix.maggio.library.ui.config.colors

data class ReaderColorConfiguration(
    val activeSpreadTintColor: Int,
)
