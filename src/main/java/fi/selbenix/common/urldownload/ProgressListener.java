/*
 * Callback taking a running byte count and the expected content length.
 */
package fi.selbenix.common.urldownload;

public interface ProgressListener
{
    void onProgressUpdate(long bytesRead, long contentLength);
}
