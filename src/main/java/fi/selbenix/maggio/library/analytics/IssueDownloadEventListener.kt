/*
 * Sends every IssueDownloader callback through write. write builds an Event with a fixed name, has
 * IssueEventDecorator add the issue's attributes taken from the ContentValues, and hands the event
 * to LibraryAnalytics.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Writes the issue downloader's download and processing steps to library analytics, each event
 * decorated with the issue's name, product and guid.
 */
class IssueDownloadEventListener : IssueDownloader.EventListener {

    /**
     * duration defaults to null so that the eight callbacks that have no time can share this one
     * path; only onDownloadCompleted passes a value.
     */
    private fun write(eventName: String, issueValues: ContentValues, duration: Long? = null) {
        val event = IssueEventDecorator.decorate(Event.create(eventName), IssueAnalyticsInformation(issueValues))
        // Only a completed download carries its duration in milliseconds.
        duration?.let { event.setAttribute("DownloadDuration", it) }
        LibraryAnalytics.write(event)
    }

    /**
     * The event names are sent exactly as written, so renaming one changes the event name that
     * analytics receives.
     */
    override fun onDownloadBegan(contentValues: ContentValues) {
        write("Download began", contentValues)
    }

    override fun onDownloadResumed(contentValues: ContentValues) {
        write("Download resumed", contentValues)
    }

    override fun onDownloadCancelled(contentValues: ContentValues) {
        write("Download cancelled", contentValues)
    }

    /**
     * millis becomes the DownloadDuration attribute, so a download that took 12.5 s is written as
     * 12500.
     */
    override fun onDownloadCompleted(contentValues: ContentValues, millis: Long) {
        write("Download completed", contentValues, millis)
    }

    override fun onDownloadFailed(contentValues: ContentValues) {
        write("Download failed", contentValues)
    }

    override fun onDownloadedIssueIsReadyToRead(contentValues: ContentValues) {
        write("Issue ready to read", contentValues)
    }

    override fun onProcessingResumed(contentValues: ContentValues) {
        write("Processing resumed", contentValues)
    }

    override fun onProcessingStopped(contentValues: ContentValues) {
        write("Processing stopped", contentValues)
    }

    override fun onProcessingCompleted(contentValues: ContentValues) {
        write("Processing completed", contentValues)
    }
}
