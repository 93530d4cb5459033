/*
 * Builds a per-URL download as a RetryingFileDownload that runs its retry work on the background
 * queue. Each attempt is a fresh DownloadQueueFileDownload on the shared download queue, created
 * through the lambda with the timeout in seconds that the retry layer passes in.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.RunnableQueue;

public class FileDownloadFactory implements IFileDownloadFactory
{
    public final IUrlDownloadQueue mDownloadQueue;
    public final RunnableQueue mBackgroundQueue;

    public FileDownloadFactory(IUrlDownloadQueue downloadQueue, RunnableQueue backgroundQueue)
    {
        super();

        mDownloadQueue = downloadQueue;
        mBackgroundQueue = backgroundQueue;
    }

    @Override
    public IFileDownload getFileDownload(final String url, final String hashId, final boolean prioritized)
    {
        RetryingFileDownload.TimeoutFileDownloadFactory factory = timeoutSeconds -> new DownloadQueueFileDownload(url, timeoutSeconds, hashId, mDownloadQueue, prioritized);
        return new RetryingFileDownload(factory, mBackgroundQueue);
    }
}
