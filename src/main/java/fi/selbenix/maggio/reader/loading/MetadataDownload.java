/*
 * Fetches a metadata document into memory, optionally transforms it with a DataProcessor that the
 * listener supplies, and parses it into an Issue. The listener receives the processed bytes and
 * the Issue. URLDownload callbacks forward start, progress and transport or HTTP failures. The
 * completion callback moves processing and parsing to the background executor and then posts the
 * result to the main looper. The network callbacks check mCancelled and a null listener, while the
 * posted result checks only the listener. startDownload asserts that the instance is not cancelled
 * and already has a listener.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload {
    /**
     * All five methods must be implemented, unlike IssueDownload's listener with its empty
     * defaults.
     */
    public interface Listener {
        /**
         * Return a data processor if necessary.
         *
         * @param metadataDownload which needs data processor.
         * @return null if no data processing is required or instance of {@link DataProcessor}
         */
        DataProcessor metadataDownloadDataProcessor(MetadataDownload metadataDownload);

        void metadataDownloadProgressed(MetadataDownload metadataDownload, long receivedBytesCount, long expectedTotalDataSize);

        void metadataDownloadDidStart(MetadataDownload metadataDownload);

        void metadataDownloadDidFailWithError(MetadataDownload metadataDownload, Exception exception);

        void metadataDownloadDidSucceed(MetadataDownload metadataDownload, byte[] xmlBytes, Issue issueParsed);
    }

    public URLDownload mURLDownload;
    public IUrlDownloadQueue mURLDownloadQueue;
    public Executor mBackgroundExecutor;
    /**
     * When positive, the processed bytes must be at least this long. Zero or a negative value
     * skips the check.
     */
    public long mRequiredContentLength;

    public Listener mListener;

    public boolean mCancelled;

    public MetadataDownload(IUrlDownloadQueue URLDownloadQueue, Executor backgroundExecutor) {
        this.mURLDownloadQueue = URLDownloadQueue;
        this.mBackgroundExecutor = backgroundExecutor;
    }

    /**
     * Requires setListener to be called first. Basic authentication is set only when both
     * credentials are non-null. The download is queued at the end, after the callbacks are
     * installed.
     */
    public void startDownload(URL url, long requiredContentLength, String username, String password) {
        Assertions.assertTrue(!mCancelled);
        Assertions.assertTrue(mListener != null);
        mRequiredContentLength = requiredContentLength;
        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        if ((username != null) && (password != null)) {
            mURLDownload.setBasicAuthentication(username, password);
        }
        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                if (mCancelled) {
                    return;
                }
                if (mListener == null) {
                    return;
                }
                mListener.metadataDownloadDidStart(MetadataDownload.this);
            }

            @Override
            public void onCompletion(final URLDownload download, boolean success, Exception error) {
                if (mCancelled) {
                    return;
                }
                if (mListener == null) {
                    return;
                }
                // There is no retry, and URLDownload's own error is replaced by a generic
                // exception.
                if (!success) {
                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception("Download was not successful."));
                    return;
                }
                int statusCode = mURLDownload.getHttpStatusCode();
                if ((statusCode != HttpURLConnection.HTTP_OK) && (statusCode != HttpURLConnection.HTTP_PARTIAL)) {
                    String description = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), statusCode);
                    Log.error(description);
                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(description));
                    return;
                }

                // Process and parse the data on the background executor.
                final byte[] downloadedBytes = download.getDownloadedBytes();
                // The body and the processor are taken on the callback thread before work moves to
                // the background executor.
                final DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);
                mBackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final byte[] processedBytes;
                        if (dataProcessor != null) {
                            // The whole body goes to the processor in one call.
                            processedBytes = dataProcessor.processOnlyChunk(downloadedBytes);
                        } else {
                            processedBytes = downloadedBytes;
                        }
                        final Issue issue;
                        final Exception error;
                        // Example: with a required length of 2048, 2000 processed bytes produce an
                        // error, while 2100 bytes go on to parsing; only a shortfall fails.
                        if ((mRequiredContentLength > 0) && processedBytes.length < mRequiredContentLength) {
                            error = new Exception("Metadata content length mismatch: expected " + mRequiredContentLength + ", got " + processedBytes.length);
                            issue = null;
                        } else {
                            IssueXMLParser parser = new IssueXMLParser();
                            Issue localIssue = null;
                            Exception localError = null;
                            try {
                                // Only XMLParsingException is turned into an error result here.
                                localIssue = parser.parse(new ByteArrayInputStream(processedBytes));
                            } catch (XMLParsingException ex) {
                                Log.error("error parsing xml", ex);
                                localError = new Exception("XML parsing error", ex);
                            }
                            issue = localIssue;
                            error = localError;
                        }

                        // The result is posted without rechecking mCancelled,
                        // so a cancel during parsing still gets a callback.
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener == null) {
                                    return;
                                }
                                // A null Issue counts as failure even without a parse exception;
                                // in that case the listener receives a null exception.
                                if ((issue == null) || (error != null)) {
                                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this, error);
                                } else {
                                    mListener.metadataDownloadDidSucceed(MetadataDownload.this, processedBytes, issue);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                if (mCancelled) {
                    return;
                }
                if (mListener == null) {
                    return;
                }
                mListener.metadataDownloadProgressed(MetadataDownload.this,
                        download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
            }
        });
        mURLDownloadQueue.queueDownload(mURLDownload);
    }

    /**
     * Repeated calls do nothing. mCancelled is never reset, so an instance cannot be restarted,
     * because startDownload asserts it is false.
     */
    public void cancel() {
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        if (mURLDownload != null) {
            mURLDownload.cancel();
            mURLDownload = null;
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
