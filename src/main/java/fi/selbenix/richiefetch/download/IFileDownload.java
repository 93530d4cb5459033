/*
 * A download receives its listener only when started, not when made.
 */
package fi.selbenix.richiefetch.download;

/**
 * One file download that reports to a listener once started; cancel stops it.
 */
public interface IFileDownload
{
    void start(FileDownloadListener listener);

    void cancel();
}
