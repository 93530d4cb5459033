/*
 * Reports byte counts through callbacks: the total over all downloaded editions, or one edition's
 * by id.
 */
package fi.selbenix.editions

import java.util.UUID

/** Measures the disk space used by downloaded editions, in bytes. */
interface EditionsDiskUsageProvider {
    fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit)

    fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit)
}
