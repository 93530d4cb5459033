/*
 * Being abstract, it can't be used as it stands. A subclass overrides only the events it reacts
 * to, and every other event is silently dropped. That includes libraryIssueLoadFailed, so a
 * subclass that must notice failures has to override that method itself.
 */
package fi.selbenix.editions.internal.util;

import fi.selbenix.maggio.reader.LibraryIssue;

/**
 * A LibraryIssue.LoadDelegate whose events do nothing unless overridden; only the data processor
 * must be given.
 */
public abstract class LoadDelegateSupport implements LibraryIssue.LoadDelegate {
    @Override
    public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
    }

    @Override
    public void libraryIssueResumedDownload(LibraryIssue libraryIssue) {
    }

    @Override
    public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long totalBytesDownloaded, long expectedTotalBytes) {
    }

    @Override
    public void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean resumable, long previousTotalBytes) {
    }

    @Override
    public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long requiredArchiveDownloadSize) {
    }

    @Override
    public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
    }

    @Override
    public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
    }

    @Override
    public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
    }

    /**
     * Success, cancel and failure each have their own empty default, so a subclass that watches
     * the outcome of a load should override all three.
     */
    @Override
    public void libraryIssueLoadSucceeded(LibraryIssue libraryIssue) {
    }

    @Override
    public void libraryIssueLoadCancelled(LibraryIssue libraryIssue) {
    }

    @Override
    public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error) {
    }
}
