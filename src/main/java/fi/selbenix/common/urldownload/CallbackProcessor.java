/*
 * Turns OkHttp call outcomes into notifications on a URLDownload and then on a completion
 * Listener. On failure it reports the exception to the download's listener, then reports metrics,
 * then calls the Listener. On success it reports metrics first, then completion. The static helper
 * copies status code, flattened headers and ETag onto the download, and BodyDownloadInterceptor
 * calls it while the response is being processed.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Call;
import fi.selbenix.okhttp3.Callback;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;

public class CallbackProcessor implements Callback {
    public interface Listener {
        void onDownloadCompleted(URLDownload download);
    }

    public final URLDownload mDownload;
    public final Listener mListener;

    public CallbackProcessor(URLDownload download, Listener listener) {
        mDownload = download;
        mListener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.debug("Download failed for URL: " + mDownload.getURL());
        mDownload.notifyListenerOnDownloadComplete(false, e);
        mDownload.notifyMetricsListener();
        mListener.onDownloadCompleted(mDownload);
    }

    @Override
    public void onResponse(Call call, Response ignored) throws IOException {
        // A canceled download gets no completion notice, and the Listener is not called.
        if (mDownload.isCanceled()) return;

        Log.debug("Download completed successfully, URL: " + mDownload.getURL() +
                ", status: " + mDownload.getHttpStatusCode());
        mDownload.notifyMetricsListener();
        mDownload.notifyListenerOnDownloadComplete(true, null);
        mListener.onDownloadCompleted(mDownload);
    }

    public static void updateDownloadWithResponse(URLDownload download, Response response) {
        if (response == null) {
            return;
        }

        download.setHttpStatusCode(response.code());
        // Multiple values of one header are joined with ", " by HeaderUtils.
        download.setResponseHeaders(HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()));
        download.setEtag(response.header("ETag"));
    }
}
