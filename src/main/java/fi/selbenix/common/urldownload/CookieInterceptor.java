/*
 * Keeps cookies in an in-memory list loaded from SharedPreferences at construction. For each
 * request, matching unexpired cookies are added as Cookie headers, then Set-Cookie headers from
 * the response are parsed. A new cookie replaces any stored cookie with the same name, domain and
 * path, and persistent cookies are written back to preferences. intercept is synchronized, so the
 * list changes during a request happen under the instance lock. getCookies hands out the live
 * list.
 */
package fi.selbenix.common.urldownload;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Cookie;
import fi.selbenix.okhttp3.HttpUrl;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CookieInterceptor implements Interceptor {
    public final List<CookieWithURL> mCookies;
    public final SharedPreferences sharedPreferences;

    /**
     * Loads stored cookies, keeping unexpired ones in memory and deleting expired entries from
     * storage. Entries whose key or value cannot be parsed are skipped and left in storage.
     */
    public CookieInterceptor(Context context) {
        // Each stored entry maps a cookie's URL, with the cookie's name as the fragment, to its
        // Set-Cookie string, so one URL can hold several cookies.
        sharedPreferences = context.getSharedPreferences("CookieInterceptorStorage", Context.MODE_PRIVATE);

        // First, load cookies from preferences.
        long now = System.currentTimeMillis();
        List<CookieWithURL> tempCookies = new ArrayList<>();
        List<CookieWithURL> expiredCookies = new ArrayList<>();
        Map<String, ?> map = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Log.debug("map value: " + entry.getKey());
            HttpUrl url = HttpUrl.parse(entry.getKey());
            if (url == null) {
                continue;
            }
            Cookie cookie;
            try {
                // A value that is not a String fails the cast, which is caught like any parse
                // error.
                cookie = Cookie.parse(url, (String)entry.getValue());
                if (cookie == null) {
                    continue;
                }
            } catch (Exception e) {
                Log.error("Could not parse previously set cookie", e);
                continue;
            }
            // Only cookies expiring strictly after the load time are kept.
            if (cookie.expiresAt() > now) {
                tempCookies.add(new CookieWithURL(cookie, url));
                Log.debug("Loaded cookie: " + cookie.name());
            } else {
                expiredCookies.add(new CookieWithURL(cookie, url));
            }
        }
        if (expiredCookies.size() > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (CookieWithURL cookieWithURL : expiredCookies) {
                editor.remove(cookieWithURL.url.url().toString());
            }
            editor.apply();
        }
        mCookies = tempCookies;
    }

    /**
     * Matches on name, domain and path together. For example, a new "sid" for example.com at "/"
     * replaces an old "sid" at "/", but an old "sid" at "/a" stays. Matches are collected first
     * and removed after the loop, because removing while iterating the list would throw
     * ConcurrentModificationException.
     */
    private void addCookie(Cookie cookie, HttpUrl url) {
        // Remove cookies matching the new cookie because new one replaces them.
        List<CookieWithURL> dropCookies = new ArrayList<>();
        for (CookieWithURL cookieWithURL : mCookies) {
            Cookie oldCookie = cookieWithURL.cookie;
            if (!oldCookie.name().equals(cookie.name())) continue;
            if (!oldCookie.domain().equals(cookie.domain())) continue;
            if (!oldCookie.path().equals(cookie.path())) continue;

            dropCookies.add(cookieWithURL);
        }
        for (CookieWithURL dropCookie : dropCookies) {
            Log.debug("Removing existing cookie " + dropCookie.cookie.name());
            removeCookie(dropCookie);
        }

        mCookies.add(new CookieWithURL(cookie, url));
        Log.debug("Collected cookie: " + cookie.name());
    }

    /**
     * Writes only persistent cookies, keyed by URL with the cookie name as fragment. Session
     * cookies live only in memory, and writing the same key again overwrites the entry.
     */
    private void persistCookies() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (CookieWithURL cookieWithURL : mCookies) {
            if (cookieWithURL.cookie.persistent()) {
                editor.putString(cookieWithURL.url.newBuilder().fragment(cookieWithURL.cookie.name()).build().url().toString(), cookieWithURL.cookie.toString());
            }
        }
        editor.apply();
    }

    private void removeCookie(CookieWithURL cookieWithURL) {
        mCookies.remove(cookieWithURL);
    }

    /**
     * Returns the live list, not a copy, and outside the instance lock.
     */
    public List<CookieWithURL> getCookies() {
        return mCookies;
    }

    @Override
    public synchronized Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // Find relevant cookies from what we have stored.
        long now = System.currentTimeMillis();
        ArrayList<Cookie> relevantCookies = new ArrayList<>();
        List<CookieWithURL> removeCookies = new ArrayList<>();
        for (CookieWithURL cookieWithURL : mCookies) {
            Cookie cookieItr = cookieWithURL.cookie;
            // A cookie expiring exactly now is still sent. Expired cookies are dropped from
            // memory, then the remaining persistent cookies are written.
            if (cookieItr.expiresAt() < now) {
                removeCookies.add(cookieWithURL);
            } else if (cookieItr.matches(originalRequest.url())) {
                relevantCookies.add(cookieItr);
            }
        }
        if (removeCookies.size() > 0) {
            for (CookieWithURL cookieWithURL : removeCookies) {
                removeCookie(cookieWithURL);
            }
            persistCookies();
        }

        // Add cookies to request and execute it.
        Response response;
        if (relevantCookies.size() > 0) {
            Request.Builder newRequestBuilder = originalRequest.newBuilder();
            for (Cookie cookieItr : relevantCookies) {
                // Each cookie becomes its own Cookie header as "name=value", so two matching
                // cookies add two headers.
                String cookieValue = cookieItr.name() + "=" + cookieItr.value();
                newRequestBuilder = newRequestBuilder.addHeader("Cookie", cookieValue);
                Log.verbose("Will add: " + cookieItr.name() + " to " + originalRequest.url().url().toString());
            }
            response = chain.proceed(newRequestBuilder.build());
        } else {
            response = chain.proceed(originalRequest);
        }

        // Get cookies from the response.
        boolean needsSave = false;
        // Each Set-Cookie value is parsed against the original request URL, which is also stored
        // as the cookie's URL. Unparsable values are logged and skipped, and storage is written
        // only if at least one cookie parsed.
        List<String> cookieStrings = response.headers("Set-Cookie");
        for (String cookieString : cookieStrings) {
            Cookie cookieItr;
            try {
                cookieItr = Cookie.parse(originalRequest.url(), cookieString);
                if (cookieItr == null) {
                    continue;
                }
            } catch (Exception e) {
                Log.error("Could not parse received cookie", e);
                continue;
            }
            needsSave = true;
            addCookie(cookieItr, originalRequest.url());
        }
        if (needsSave) {
            persistCookies();
        }

        return response;
    }
}
