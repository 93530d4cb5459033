/*
 * Results come through callbacks rather than return values; deleting all also reports the id of
 * each removed edition.
 */
package fi.selbenix.editions

import java.util.UUID

/** Removes downloaded editions from the device. */
interface DownloadedEditionsManager {
    fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit)

    fun deleteEdition(editionId: UUID, completion: () -> Unit)
}
