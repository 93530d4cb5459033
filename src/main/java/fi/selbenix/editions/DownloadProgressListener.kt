/*
 * Every callback carries the edition id, so one listener can follow several downloads at once.
 * editionDidFailDownload may pass a null exception.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * Follows one edition download started through [EditionPresenter.downloadEdition]. Exactly one of
 * the last three callbacks ends a download.
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(editionId: UUID)

    /** [progress] runs from 0 to 1; [isPrepared] turns true when the download has completed. */
    fun editionDownloadProgress(
        editionId: UUID,
        progress: Float,
        isPrepared: Boolean,
        bytesReceived: Long,
        bytesTotal: Long
    )

    fun editionDidDownload(editionId: UUID)

    fun editionDidFailDownload(editionId: UUID, exception: Exception?)

    fun editionDidFailWithNoEntitlements(editionId: UUID)
}
