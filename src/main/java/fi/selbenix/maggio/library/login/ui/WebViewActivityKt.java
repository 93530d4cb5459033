/*
 * Defines two string key constants, "title" and "url".
 */
package fi.selbenix.maggio.library.login.ui;

public final class WebViewActivityKt {
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
}
