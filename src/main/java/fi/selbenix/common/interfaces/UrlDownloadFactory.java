/*
 * For a memory download, URLDownloadMemoryResponse.make reads the status and downloadedBytes once
 * it has finished.
 */
package fi.selbenix.common.interfaces;

import java.io.File;
import java.net.URL;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Creates the downloads that a queue runs: one that keeps the body in memory, or one that writes it to a file.
 */
public interface UrlDownloadFactory {
    URLDownload downloadToMemory(URL url);

    URLDownload downloadToFile(URL url, File outputFile);
}
