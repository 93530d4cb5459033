/*
 * Together, position and matches let the pager decide, for each new tab configuration, whether an
 * existing page can stay.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A tab page that knows its position and whether a tab configuration still describes it, so the
 * pager can keep it across configuration updates.
 */
interface TabConfigEquality {
    val position: Int

    fun matches(tabConfiguration: TabConfiguration): Boolean
}
