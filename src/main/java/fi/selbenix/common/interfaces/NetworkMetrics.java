package fi.selbenix.common.interfaces;

import fi.selbenix.okhttp3.Request;

import java.net.URL;
import java.util.Map;

/**
 * Observer pattern for the network events related to a {@link fi.selbenix.common.urldownload.URLDownload}.
 *
 * <p>Receive metrics related to a download starting and ending.
 */
public interface NetworkMetrics {

    /**
     * Called upon completion of a HTTP call.
     *
     * @param url             URL pointing to the resource
     * @param method          HTTP method name
     * @param code            HTTP response code
     * @param requestHeaders  Headers sent by client
     * @param responseHeaders Headers received from server
     * @param bytesSent       Bytes sent by client
     * @param bytesReceived   Bytes received from server
     * @param duration        Duration of the HTTP call
     */
    void onFinished(
            URL url, String method, int code, Map<String, String> requestHeaders,
            Map<String, String> responseHeaders, long bytesSent, long bytesReceived, long duration);

    /**
     * Lets the metrics implementation add to each request before it is sent.
     */
    void configureRequest(Request.Builder builder);
}
