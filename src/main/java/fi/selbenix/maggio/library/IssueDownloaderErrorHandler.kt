/*
 * Reports issue preparation failures from the issue downloader through Librarian, with the message
 * and the optional cause.
 */
package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.service.IssueDownloader

internal class IssueDownloaderErrorHandler : IssueDownloader.ErrorHandler {
    override fun onIssuePreparationFailed(errorMessage: String, e: Throwable?) {
        Librarian.reportException(errorMessage, e)
    }
}
