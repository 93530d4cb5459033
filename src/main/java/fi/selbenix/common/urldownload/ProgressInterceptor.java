/*
 * Reports download progress by wrapping response bodies. When a request's tag is a URLDownload,
 * intercept stores the body's reported length on it. It then swaps in a ProgressResponseBody that
 * uses that same URLDownload as its ProgressListener. Other responses pass through untouched. The
 * wrapper's source is a counting ForwardingSource, so the listener is called as the caller reads
 * the body, not when the response arrives.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.MediaType;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;
import fi.selbenix.okhttp3.ResponseBody;
import fi.selbenix.okio.Buffer;
import fi.selbenix.okio.BufferedSource;
import fi.selbenix.okio.ForwardingSource;
import fi.selbenix.okio.Okio;
import fi.selbenix.okio.Source;

import java.io.IOException;

public class ProgressInterceptor implements Interceptor {
    @Override public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        Response originalResponse = chain.proceed(chain.request());

        if (!(originalRequest.tag() instanceof URLDownload)) {
            return originalResponse;
        }

        URLDownload progressUri = (URLDownload)originalRequest.tag();
        // Set before any body byte is read, so the length is already known at the first progress
        // callback.
        progressUri.setExpectedContentLength(originalResponse.body().contentLength());
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(), progressUri))
                .build();
    }

    public static class ProgressResponseBody extends ResponseBody {

        public final ResponseBody responseBody;
        public final ProgressListener progressListener;
        public BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override public BufferedSource source() {
            // Built once and reused, so repeated source() calls share one buffer and one running
            // total instead of restarting the count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(progressUpdatingSource(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source progressUpdatingSource(Source source) {
            return new ForwardingSource(source) {
                public long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, including the final -1 read, so reads of 8192, 8192
                    // and 3000 bytes followed by end of stream give the listener 8192, 16384,
                    // 19384 and then 19384 again.
                    progressListener.onProgressUpdate(totalBytesRead, responseBody.contentLength());
                    return bytesRead;
                }
            };
        }
    }
}
