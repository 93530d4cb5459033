/*
 * An editorial pick is passed whole, while an issue tap passes only a tab identifier, so the host
 * finds that tab itself.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.editorialpicks.EditorialPick

/**
 * Implemented by the host activity: a springboard tap opens the picked page, or the tab of the
 * tapped product.
 */
interface SpringboardCallbacks {
    fun onSpringboardEditorialPickSelected(editorialPick: EditorialPick)

    fun onSpringboardIssueSelected(tabIdentifier: String)
}
