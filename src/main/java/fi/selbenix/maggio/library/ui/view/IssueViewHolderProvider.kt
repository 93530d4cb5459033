/*
 * Issues are looked up by UUID, so callers need no knowledge of list positions or adapters.
 */
package fi.selbenix.maggio.library.ui.view

import fi.selbenix.maggio.library.ui.IssueViewHolder
import java.util.UUID

/**
 * Finds the on-screen view holder of an issue, or null when the issue is not shown.
 */
interface IssueViewHolderProvider {
    fun getIssueViewHolder(issueId: UUID): IssueViewHolder?
}
