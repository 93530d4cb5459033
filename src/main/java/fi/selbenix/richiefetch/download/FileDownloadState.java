/*
 * A plain mutable record of one file's download progress, with no behaviour.
 */
package fi.selbenix.richiefetch.download;

/**
 * Progress of one file within a FilesDownload: pending, started or ended, and the bytes received.
 */
public class FileDownloadState
{
    public int downloadState;
    public long totalBytesReceived;
}
