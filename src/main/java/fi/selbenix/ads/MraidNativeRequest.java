/*
 * Performs HTTP requests on behalf of ad JavaScript. handleNativeRequest reads a url and an
 * options object from a JSON message and configures an in-memory URLDownload from the shared queue
 * with method, body and headers. When the download completes, it passes the JSON text built by
 * wrapResponse to the caller's Callback. That text is either a response object carrying status and
 * body, or an error object.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MraidNativeRequest {

    public interface Callback {
        void onCompletion(String response);
    }

    public final IUrlDownloadQueue mDownloadQueue;

    public MraidNativeRequest(@NonNull IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    /**
     * Builds the reply text. Success with status 200 and body "ok" gives
     * {"response":{"status":200,"body":"ok"}}. If building that throws, the result is
     * {"error":"could not create response json"}. A failed request gives {"error":"network
     * error"}. Null is returned only when the error object's put also throws.
     */
    public static String wrapResponse(boolean success, int status, String body) {
        if (success) {
            try {
                final JSONObject response = new JSONObject();
                response.put("status", status);
                response.put("body", body);

                final JSONObject message = new JSONObject();
                message.put("response", response);
                return message.toString();
            } catch (JSONException e) {
                Log.error(e);
            }
            // Building the response failed, report an error instead
            try {
                final JSONObject message = new JSONObject();
                message.put("error", "could not create response json");
                return message.toString();
            } catch (JSONException ex) {
                Log.error(ex);
            }
        } else {
            final JSONObject error = new JSONObject();
            try {
                error.put("error", "network error");
                return error.toString();
            } catch (JSONException ex) {
                Log.error(ex);
            }
        }
        return null;
    }

    /**
     * A URL that does not parse is logged, and the method returns without calling completion, so
     * the caller never receives a reply.
     */
    public void handleNativeRequest(final JSONObject unwrapped, final Callback completion) {
        String url = unwrapped.optString("url");
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            Log.error(e);
            return;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(urlObj);
        JSONObject options = unwrapped.optJSONObject("options");
        if (options == null) {
            options = new JSONObject();
        }
        String method = options.optString("method");
        // Only "POST", "DELETE" and "GET" in exactly that case are mapped; any other value leaves
        // the download's default method.
        if (method != null) {
            switch (method) {
                case "POST":
                    download.setRequestMethod(URLDownload.RequestMethod.POST);
                    break;
                case "DELETE":
                    download.setRequestMethod(URLDownload.RequestMethod.DELETE);
                    break;
                case "GET":
                    download.setRequestMethod(URLDownload.RequestMethod.GET);
                    break;
            }
        }

        String body = options.optString("body");
        if (body != null) {
            download.setBytesToUpload(body.getBytes());
        }

        JSONObject headers = options.optJSONObject("headers");
        if (headers != null) {
            // Each header value is read with optString, so a non-string JSON value is sent as its
            // string form.
            for (String key : (Iterable<String>) () -> headers.keys()) {
                String value = headers.optString(key);
                download.setRequestHeader(key, value);
            }
        }

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                // success is the download's own flag, so an HTTP error status still produces a
                // response object that carries that status.
                String response = wrapResponse(success, download.getHttpStatusCode(), download.getResponseAsUTF8String());
                completion.onCompletion(response);
            }
        });

        mDownloadQueue.queueDownload(download);
    }
}
