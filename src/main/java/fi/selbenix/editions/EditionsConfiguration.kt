package fi.selbenix.editions

/**
 * Settings of the SDK.
 * @property maxZoomFactor the largest zoom factor of a downloaded edition's pages
 */
data class EditionsConfiguration(val maxZoomFactor: Float)
