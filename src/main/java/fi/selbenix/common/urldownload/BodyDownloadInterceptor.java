/*
 * For requests tagged with a URLDownload, this interceptor records the response status, headers
 * and ETag on the download. It then asks the download's response interceptor whether to keep the
 * body, and stores it through BodyDownload. Listeners are told of the response, then of progress
 * before and after the body is stored. Untagged requests and responses without a body pass through
 * unchanged.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;
import fi.selbenix.okhttp3.ResponseBody;

import java.io.IOException;

/**
 * An interceptor that intercepts a response for a known {@link URLDownload}
 * and downloads the related body to disk or memory.
 */
public class BodyDownloadInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        ResponseBody body = response.body();
        if (body == null) return response;

        Object tag = request.tag();
        if (tag instanceof URLDownload) {
            URLDownload download = (URLDownload)tag;

            // A canceled download closes the body and throws, so the call ends through the failure
            // path instead of producing a response.
            if (download.isCanceled()) {
                body.close();
                throw new IOException("download is canceled");
            }

            // Status and headers must be set before the listener and the shouldDownloadBody check
            // read them.
            CallbackProcessor.updateDownloadWithResponse(download, response);
            download.notifyListenerOnReceivedResponse();
            if (!download.getResponseInterceptor().shouldDownloadBody(
                    response.code(), download.getRequestMethod(), download.getResponseHeaders())) {
                body.close();
                return response;
            }

            download.notifyListenerOnDownloadProgress(); // notify download progress just before body download starts

            boolean downloaded;
            long contentLength = body.contentLength();
            // When the download is marked to check for a full file on disk and the reported length
            // is 1, the body is not read and progress is set to 1 of 1.
            if (download.checkForFullFileInNextRetry() && contentLength == 1L) {
                Log.debug("Full file exists on disk already.");
                downloaded = true;
                // Set download progress manually.
                download.onProgressUpdate(contentLength, contentLength);
            } else {
                downloaded = BodyDownload.downloadBody(download, body);
            }
            body.close();

            if (downloaded) {
                download.notifyListenerOnDownloadProgress();
                return response;
            }

            // Returns null instead of the response when the body could not be stored.
            return null;
        }

        return response;
    }
}
