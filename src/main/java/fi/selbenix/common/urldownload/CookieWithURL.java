/*
 * Pairs a parsed cookie with the request URL it came from. That URL, with the cookie's name as
 * fragment, forms its storage key.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.Cookie;
import fi.selbenix.okhttp3.HttpUrl;

public class CookieWithURL {
    public final Cookie cookie;
    public final HttpUrl url;

    public CookieWithURL(Cookie cookie, HttpUrl url) {
        this.cookie = cookie;
        this.url = url;
    }
}
