/*
 * The returned FilesDownload is already started and reports to the listener given here.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Starts the download of every file of a manifest.
 */
public interface IFilesDownloadFactory
{
    FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
