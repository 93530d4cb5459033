/*
 * buttonsInfoText becomes noAccessToIssueString; @JvmField exposes both fields to Java as plain
 * fields.
 */
package fi.selbenix.maggio.library.ui.view

/**
 * The buttons under a latest issue, with the text telling why the issue can't be read (null when
 * it can).
 */
class LatestIssueButtonsViewModel(buttonsInfoText: String?, @JvmField val buttons: List<LatestIssueButtonViewModel>) {
    @JvmField val noAccessToIssueString: String? = buttonsInfoText
}
