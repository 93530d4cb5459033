/*
 * Declares a single sync entry point whose argument may be null.
 */
package fi.selbenix.maggio.library.ui

/**
 * Syncs the issue list after a purchase or restore; purchaseDetails, when known, also refreshes the
 * entitlements.
 */
interface IssueSync {
    fun syncIssues(purchaseDetails: String?)
}
