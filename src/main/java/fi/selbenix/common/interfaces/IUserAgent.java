package fi.selbenix.common.interfaces;

import android.content.Context;

/**
 * Gives the User-Agent header value that the app sends with its requests.
 */
public interface IUserAgent {
    /**
     * @return the user agent, or null when the app's package information can't be read.
     */
    String getUserAgent(Context context);
}
