/*
 * Returns an IFileDownload for a URL and a destination path, with a priority flag.
 */
package fi.selbenix.richiefetch.download;

/**
 * Makes a download of a URL into a local path.
 */
public interface IFileDownloadFactory
{
    IFileDownload getFileDownload(String url, String destinationPath, boolean prioritized);
}
