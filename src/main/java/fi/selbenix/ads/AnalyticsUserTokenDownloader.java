/*
 * Fetches a user token by POSTing to a configured URL through a shared download queue. It hands
 * the parsed "token" string, or a failure signal, to a single registered listener. fetchUserToken
 * builds the request and queues it. The completion callback clears the in-flight flag and passes
 * the UTF-8 response body to tokenDownloaded, which parses it as JSON. Calls made while a request
 * is pending are ignored rather than queued.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

public class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    public final String mTokenUrl;
    public final IUrlDownloadQueue mDownloadQueue;

    /**
     * Only one listener is kept, and setTokenListener replaces any earlier one. With a null
     * listener, both success and failure go unreported.
     */
    public TokenListener mTokenListener;
    public boolean mIsDownloading;

    public AnalyticsUserTokenDownloader(String tokenUrl, IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
        mTokenUrl = tokenUrl;
    }

    /**
     * Any parse problem, such as a non-JSON body or a missing "token" key, is caught and reported
     * to the listener as a failed download instead of propagating.
     */
    private void tokenDownloaded(String data) {
        try {
            JSONObject tokenJSONObject = new JSONObject(data);
            String token = tokenJSONObject.getString("token");
            Log.debug("Got user token");
            if (mTokenListener != null) {
                mTokenListener.onReceivedToken(token);
            }
        } catch (Exception e) {
            Log.warn(e.toString());
            if (mTokenListener != null) {
                mTokenListener.onFailedTokenDownload();
            }
        }
    }

    @Override
    public void fetchUserToken() {
        // A second call before the completion callback has run returns without queueing anything.
        if (mIsDownloading) {
            return;
        }

        mIsDownloading = true;

        final URL tokenUrl = URLDownload.getUrlFromString(mTokenUrl);
        if (tokenUrl == null) {
            Log.error("Invalid URL.");
            return;
        }

        final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(tokenUrl);
        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);
        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean isCancelled, Exception exception) {
                // The flag is cleared before the listener is notified, so the listener may start a
                // new fetch from inside its callback.
                mIsDownloading = false;
                // A null body is treated as failure, and the exception argument is not inspected.
                if (tokenRequest.getResponseAsUTF8String() != null) {
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                } else {
                    if (mTokenListener != null) {
                        mTokenListener.onFailedTokenDownload();
                    }
                }
            }
        });

        mDownloadQueue.queueDownload(tokenRequest);
    }

    @Override
    public void setTokenListener(TokenListener tokenListener) {
        mTokenListener = tokenListener;
    }
}
