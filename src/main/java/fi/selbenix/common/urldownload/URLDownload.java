/*
 * URLDownload carries the settings and the changing state of one HTTP request: URL, method,
 * headers, upload body, timeouts and resume offset, plus the status, headers, lengths and bytes of
 * its response. Results come back through the setters and onProgressUpdate. The notify methods
 * post each listener callback to mCallbackExecutor, and a callback that runs after the download is
 * canceled does nothing. With status 206, the total lengths add mRangeBeginValue, so figures for a
 * resumed transfer cover the whole file. reset clears the per-attempt fields so the same object
 * can be run again.
 */
package fi.selbenix.common.urldownload;

import android.util.Base64;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;
import fi.selbenix.common.interfaces.NetworkMetrics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implements ProgressListener so transfer progress can be fed in through onProgressUpdate, and
 * Cancelable so cancel can stop it, including through its queue.
 */
public class URLDownload implements ProgressListener, Cancelable {

    public enum RequestMethod {
        GET,
        POST,
        DELETE
    }

    public static final int DEFAULT_READ_TIME_OUT_IN_MS = 10000;
    public static final int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;
    public static final int DEFAULT_CALL_TIME_OUT_IN_MS = 20000;
    public static final int DEFAULT_MAX_RETRY_COUNT = -1;

    public final URL mURL;
    public RequestMethod mRequestMethod;
    public boolean mCanTryResume;
    /**
     * Body length for the current attempt only, without the resume offset; a negative value means
     * unknown, and getExpectedTotalContentLength then reports -1.
     */
    public long mExpectedContentLength = 0;
    public long mReceivedResponseLength = 0;
    public String mContentType;
    public final File mDestinationFile;
    public Listener mListener;
    public final Executor mCallbackExecutor;
    public boolean mIsCanceled;
    public String mEtag;
    /**
     * Byte offset the transfer resumes from; it is added to both length totals only while the
     * status code is 206.
     */
    public long mRangeBeginValue;
    public Map<String, String> mRequestHeaders;
    public Map<String, String> mResponseHeaders;
    public ResponseInterceptor mResponseInterceptor;
    public int mHttpStatusCode;
    public int mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
    public int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    public boolean mCheckForFullFileInNextRetry;
    public int mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
    public int mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;
    /**
     * Wall-clock millis of the last progress callback; starting at zero lets the first update
     * always fire.
     */
    public long mLastProgressUpdateTimestamp = 0;
    /**
     * System.nanoTime value read by notifyMetricsListener to compute the request duration.
     */
    public long mDownloadStartTime;
    public NetworkMetrics mMetricsListener;
    public byte[] mBytesToUpload;
    /**
     * Holds the response body only when no destination file is set; getDownloadedBytes refuses
     * access otherwise.
     */
    public byte[] mDownloadedBytes;
    public URLDownloadQueue mQueue;

    public interface ResponseInterceptor {

        /**
         * Decides from the status, method and response headers whether the body is read; the
         * constructor installs a default that setResponseInterceptor can replace.
         */
        boolean shouldDownloadBody(int httpStatusCode, RequestMethod requestMethod, Map<String, String> headers);
    }

    public abstract static class Listener {

        public void onCompletion(URLDownload download, boolean successful, Exception e) {
        }

        public void onDownloadProgress(URLDownload download) {
        }

        public void onReceivedResponse(URLDownload download) {
        }

        public void onStart(URLDownload download) {
        }
    }

    /**
     * With no destination file, the response is kept in memory and read through
     * getDownloadedBytes.
     */
    public URLDownload(URL url) {
        this(url, null);
    }

    public URLDownload(URL url, File dest) {
        this(url, dest, UiThreadExecutor.INSTANCE);
    }

    /**
     * Starts as a resumable GET with default timeouts; callbacks run on the given executor.
     */
    public URLDownload(URL url, File dest, Executor callbackExecutor) {
        mURL = url;
        mCallbackExecutor = callbackExecutor;
        mRequestMethod = RequestMethod.GET;
        mCanTryResume = true;
        mDestinationFile = dest;
        // GET bodies are only downloaded for full or partial content; other methods accept any 2xx
        mResponseInterceptor = (httpStatusCode, requestMethod, headers) -> {
            switch (requestMethod) {
                case GET: return httpStatusCode == 200 || httpStatusCode == 206;
                // For example, POST with 204 gives 204 / 100 == 2 and the body is read, while GET
                // with 304 is rejected.
                default: return httpStatusCode / 100 == 2;
            }
        };
    }

    /**
     * Idempotent: a second call returns early, so the queue is asked only once. The flag is set
     * before the queue call, so callbacks already posted to the executor see it and drop their
     * event.
     */
    public void cancel() {
        if (isCanceled()) {
            return;
        }

        mIsCanceled = true;

        if (mQueue != null) {
            mQueue.cancelDownload(this);
        }
    }

    public boolean canTryResume() {
        return mCanTryResume;
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    /**
     * Returns null and logs the error when the string is not a valid URL, so callers must check
     * for null.
     */
    public static URL getUrlFromString(final String urlString) {
        URL returnUrl;
        try {
            returnUrl = new URL(urlString);
        } catch (MalformedURLException e) {
            returnUrl = null;
            Log.error(e);
        }
        return returnUrl;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public int getCallTimeout() {
        return mCallTimeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * Never returns null: when nothing has been stored it returns an empty array.
     */
    public byte[] getDownloadedBytes() {
        if (mDestinationFile != null) {
            throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has been set.");
        }
        return mDownloadedBytes != null ? mDownloadedBytes : new byte[0];
    }

    public String getEtag() {
        return mEtag;
    }

    private long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    /**
     * Example: resuming at 1000 with a 206 response of 500 bytes gives 1500; with a 200 response
     * it gives 500. Any negative length gives -1.
     */
    public long getExpectedTotalContentLength() {
        long expectedContentLength = getExpectedContentLength();
        if (expectedContentLength < 0) {
            return -1;
        }
        return getHttpStatusCode() == 206 ? expectedContentLength + mRangeBeginValue : expectedContentLength;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    private long getNumBytesToSend() {
        return mBytesToUpload != null ? mBytesToUpload.length : 0;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /**
     * Same 206 offset rule as the expected total, but with no check for negative values.
     */
    public long getReceivedTotalLength() {
        long receivedResponseLength = mReceivedResponseLength;
        return getHttpStatusCode() == 206 ? receivedResponseLength + mRangeBeginValue : receivedResponseLength;
    }

    public String getRequestHeader(String header) {
        return mRequestHeaders != null ? mRequestHeaders.get(header) : null;
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    /**
     * Throws IllegalStateException, through getDownloadedBytes, when a destination file is set.
     */
    public String getResponseAsUTF8String() {
        byte[] bytes = getDownloadedBytes();
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Matches names case-insensitively with a linear scan and returns the first match. Locale.US
     * keeps case mapping independent of the device locale. A null argument throws once any entry
     * has a non-null key.
     */
    public String getResponseHeader(String header) {
        if (mResponseHeaders == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.toLowerCase(Locale.US).equals(header.toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }

        return null;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public URL getURL() {
        return mURL;
    }

    /**
     * True if any one of the three timeouts differs from its default.
     */
    public boolean hasCustomTimeout() {
        return mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS
                || mReadTimeout != DEFAULT_READ_TIME_OUT_IN_MS
                || mCallTimeout != DEFAULT_CALL_TIME_OUT_IN_MS;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void markDownloadStartTime() {
        mDownloadStartTime = System.nanoTime();
    }

    public boolean needsCustomClient() {
        return hasCustomTimeout();
    }

    /**
     * The cancel check runs inside the posted task, so a cancel that happens after posting but
     * before execution still suppresses the callback. A listener must be set by then, or the
     * assertion fails.
     */
    public void notifyListenerOnDownloadComplete(final boolean successful, final Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", successful);
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (URLDownload.this.isCanceled()) {
                    Log.warn("download already canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onCompletion(URLDownload.this, successful, e);
            }
        });
    }

    public void notifyListenerOnDownloadProgress() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (URLDownload.this.isCanceled()) {
                    Log.warn("download canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onDownloadProgress(URLDownload.this);
            }
        });
    }

    /**
     * Unlike the completion and progress paths, a canceled download drops this event without
     * logging.
     */
    public void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (URLDownload.this.isCanceled()) {
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onReceivedResponse(URLDownload.this);
            }
        });
    }

    public void notifyListenerOnStart() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (URLDownload.this.isCanceled()) {
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onStart(URLDownload.this);
            }
        });
    }

    /**
     * The duration is taken at call time, before posting, so executor delay is not counted.
     * Nanoseconds are divided by 1,000,000 to give millis, which relies on markDownloadStartTime
     * having been called for this attempt.
     */
    public void notifyMetricsListener() {
        if (mMetricsListener == null) {
            return;
        }

        final long requestDurationMillis = (System.nanoTime() - mDownloadStartTime) / 1000000L;
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mMetricsListener.onFinished(getURL(),
                                            requestMethodString(),
                                            getHttpStatusCode(),
                                            getRequestHeaders(),
                                            getResponseHeaders(),
                                            requestDurationMillis,
                                            getNumBytesToSend(),
                                            mReceivedResponseLength);
            }
        });
    }

    /**
     * Both fields always update, but callbacks are throttled to at most one per 100 ms. Example:
     * last callback at 1000, update at 1050 gives a difference of 50, so nothing is posted; at
     * 1101 a callback is posted and the stamp moves. The last update before completion may
     * therefore produce no callback.
     */
    @Override
    public void onProgressUpdate(long receivedBytes, long totalBytes) {
        mReceivedResponseLength = receivedBytes;
        mExpectedContentLength = totalBytes;

        long timeStamp = System.currentTimeMillis();
        long timeDifference = timeStamp - mLastProgressUpdateTimestamp;

        if (timeDifference > 100) {
            notifyListenerOnDownloadProgress();
            mLastProgressUpdateTimestamp = timeStamp;
        }
    }

    /**
     * Gives the HTTP method token for the enum value; the default branch throws for any constant
     * with no case.
     */
    public String requestMethodString() {
        switch (mRequestMethod) {
            case GET: return "GET";
            case POST: return "POST";
            case DELETE: return "DELETE";

            default:
                throw new IllegalStateException("Unsupported request method " + mRequestMethod);
        }
    }

    /**
     * Clears only per-attempt results and the cancel flag. The etag, range offset, expected length
     * and response headers stay available to the next attempt.
     */
    public void reset() {
        mReceivedResponseLength = 0;
        mHttpStatusCode = 0;
        mIsCanceled = false;
        mDownloadStartTime = 0;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0;
    }

    /**
     * Zeroes the received count only, leaving the range offset to carry the already-fetched part
     * into getReceivedTotalLength.
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    /**
     * Encodes the credentials as UTF-8.
     */
    public void setBasicAuthentication(final String username, final String password) {
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    /**
     * Replaces any earlier Authorization header, including one set by setBasicAuthentication.
     */
    public void setBearerToken(String bearerToken) {
        setRequestHeader("Authorization", "Bearer " + bearerToken);
    }

    public void setBasicAuthentication(final String username, final String password, final Charset encoding) {
        // Skips only when both are null; if just one is null, string concatenation writes "null"
        // for it.
        if (username == null && password == null) {
            Log.warn("Username or password is nil");
            return;
        }

        // Example: "user" and "pw" become the bytes of "user:pw", which are Base64-encoded after
        // "Basic ".
        String auth = username + ":" + password;
        // Base64.NO_WRAP keeps the encoded output on one line, so no newline ends up in the
        // header value.
        setRequestHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(encoding), Base64.NO_WRAP));
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public void setCallTimeout(int callTimeout) {
        mCallTimeout = callTimeout;
    }

    public void setCanTryResume(boolean canTryResume) {
        mCanTryResume = canTryResume;
    }

    public void setCheckForFullFileInNextRetry(boolean checkForFullFileInNextRetry) {
        mCheckForFullFileInNextRetry = checkForFullFileInNextRetry;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setDownloadedBytes(byte[] downloadedBytes) {
        mDownloadedBytes = downloadedBytes;
    }

    public void setEtag(String eTag) {
        mEtag = eTag;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    public void setNetworkMetrics(NetworkMetrics networkMetrics) {
        mMetricsListener = networkMetrics;
    }

    public void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Creates the map on first use. A null value removes the header, and names are matched
     * case-sensitively, unlike in getResponseHeader.
     */
    public void setRequestHeader(String header, String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }

        if (value != null) {
            mRequestHeaders.put(header, value);
        } else {
            mRequestHeaders.remove(header);
        }
    }

    public void setRequestMethod(RequestMethod method) {
        mRequestMethod = method;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    /**
     * Replaces the default status check installed by the constructor.
     */
    public void setResponseInterceptor(ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor;
    }

    @Override
    public String toString() {
        // Uses Object.hashCode for an identity-style tag, so two downloads of the same URL can be
        // told apart in logs.
        return "URLDownload@" + Integer.toHexString(super.hashCode()) + "{" +
                "mURL=" + mURL +
                '}';
    }
}
