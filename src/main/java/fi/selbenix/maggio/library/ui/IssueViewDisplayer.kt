/*
 * Declares one scroll request that names the issue by a String.
 */
package fi.selbenix.maggio.library.ui

/**
 * A page that can scroll one of its issues into view, found by the issue's guid.
 */
interface IssueViewDisplayer {
    fun scrollToDisplayIssue(uuid: String)
}
