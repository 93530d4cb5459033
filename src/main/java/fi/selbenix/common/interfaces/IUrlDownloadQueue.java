package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.rxjava.Single;

/**
 * Abstraction of UrlDownloadQueue.
 */
public interface IUrlDownloadQueue {

    void cancelAllDownloads();

    void queueDownload(URLDownload download);

    void queueDownload(URLDownload download, boolean prioritize);

    /**
     * Meant for a download that must run next even when an earlier instance is already queued.
     */
    void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download);

    /**
     * Get a {@code OkHttpClient} instance configured to be used to make
     * requests to appdata servers.
     *
     * @return An {@code OkHttpClient} for appdata requests.
     */
    Single<OkHttpClient> getAppdataHttpClient();

    /**
     * @return Instance of `UrlDownloadFactory` which can be utilised to create `URLDownload`
     * instances.
     */
    UrlDownloadFactory getUrlDownloadFactory();
}
