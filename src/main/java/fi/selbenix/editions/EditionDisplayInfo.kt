package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date

/** What an edition cell shows of an edition. */
data class EditionDisplayInfo(
    val coverSize: IntSize,
    val name: String,
    val description: String?,
    val publishDate: Date,
    val downloadDate: Date?,
    val isAvailableFree: Boolean
)
