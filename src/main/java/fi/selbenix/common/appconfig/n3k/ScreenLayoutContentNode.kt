/*
 * Layout content with optional column settings and an optional numeric root width.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenLayoutContentNode(
    val columns: ScreenColumns?,
    val rootWidth: Double?,
)
