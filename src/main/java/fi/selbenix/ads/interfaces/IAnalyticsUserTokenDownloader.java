/*
 * fetchUserToken starts a fetch; its outcome reaches the listener given to setTokenListener, as
 * either a token or a failure.
 */
package fi.selbenix.ads.interfaces;

/**
 * Fetches the user token that analytics events are uploaded with.
 */
public interface IAnalyticsUserTokenDownloader {
    void fetchUserToken();

    void setTokenListener(TokenListener tokenListener);

    interface TokenListener {
        void onReceivedToken(String token);

        void onFailedTokenDownload();
    }
}
