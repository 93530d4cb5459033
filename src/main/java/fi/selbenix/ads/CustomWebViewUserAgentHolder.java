/*
 * Process-wide singleton holding a WebView user agent built from the platform default plus SDK
 * version and platform tokens. The getter returns null until configureCustomWebViewUserAgent has
 * been called.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.webkit.WebSettings;

public enum CustomWebViewUserAgentHolder {
    INSTANCE;

    CustomWebViewUserAgentHolder() { }

    public String customWebViewUserAgent;

    public String customWebViewUserAgent() {
        return customWebViewUserAgent;
    }

    public void configureCustomWebViewUserAgent(
            Context context,
            String sdkVersion,
            String sdkPlatform,
            String sdkPlatformVersion
            ) {
        String defaultUserAgent = WebSettings.getDefaultUserAgent(context);
        customWebViewUserAgent = defaultUserAgent
                + " Richie/" + sdkVersion
                + " " + sdkPlatform + "/" + sdkPlatformVersion;
    }
}
