/*
 * Each call builds a new WebViewWrapper and sets the custom user agent on its web view if one is
 * configured at that moment. Wrappers built earlier keep the user agent they had.
 */
package fi.selbenix.ads;

import android.content.Context;

/**
 * Builds web view wrappers that send the custom user agent of CustomWebViewUserAgentHolder, once
 * one has been configured.
 */
public class WebViewWrapperFactory {

    public static WebViewWrapper webViewWrapper(Context context, String basePath) {
        // Builds a web view that does not scroll along with an enclosing container.
        return webViewWrapper(context, basePath, false);
    }

    /**
     * @param nested true for a web view that scrolls along with an enclosing scroll container.
     */
    public static WebViewWrapper webViewWrapper(Context context, String basePath, boolean nested) {
        WebViewWrapper webViewWrapper = new WebViewWrapper(context, basePath, nested);
        String userAgent = CustomWebViewUserAgentHolder.INSTANCE.customWebViewUserAgent();
        if (userAgent != null) {
            webViewWrapper.getView().getSettings().setUserAgentString(userAgent);
        }
        return webViewWrapper;
    }
}
