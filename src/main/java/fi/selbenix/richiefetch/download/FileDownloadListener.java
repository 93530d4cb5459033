/*
 * Declares the callbacks an IFileDownload reports through; each passes the download itself, so one
 * listener can serve several downloads.
 */
package fi.selbenix.richiefetch.download;

/**
 * Events of an IFileDownload; success names the local path the file was written to.
 */
public interface FileDownloadListener
{
    void onStart(IFileDownload download);

    void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected);

    void onFailedDownload(IFileDownload download, int statusCode, Exception e);

    void onSucceedDownloadToPath(IFileDownload download, String destinationPath, int statusCode);
}
