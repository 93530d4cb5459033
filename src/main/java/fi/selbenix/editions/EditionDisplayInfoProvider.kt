/*
 * Keyed by the same UUID edition ids that the download and cover interfaces use.
 */
package fi.selbenix.editions

import java.util.UUID

/** Gives the display info of an edition, or null for an unknown one. */
interface EditionDisplayInfoProvider {
    fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo?
}
