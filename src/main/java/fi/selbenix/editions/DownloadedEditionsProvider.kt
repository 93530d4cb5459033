/*
 * An empty array means no edition is downloaded.
 */
package fi.selbenix.editions

import java.util.UUID

/** Lists the editions that are downloaded to the device. */
interface DownloadedEditionsProvider {
    fun downloadedEditions(): Array<UUID>
}
