/*
 * Exposes the inherited postMessageOnUiThread to page script; the override only adds the
 * annotation and passes the call on.
 */
package fi.selbenix.ads;

import android.webkit.JavascriptInterface;

/**
 * The object a web view's page reaches as RichieAndroidJSI. The page calls
 * postMessageOnUiThread(base, parameters, callback) on the web view's JavaScript thread; the message
 * reaches messageReceived(base, parameters, callback) on the main thread.
 */
public abstract class WebViewJavascriptInterface extends RichieJavascriptInterface {

    /**
     * Only methods carrying this annotation can be called from page script, so it has to stay on
     * this override.
     */
    @JavascriptInterface
    @Override
    public void postMessageOnUiThread(String base, String parameters, String callback) {
        super.postMessageOnUiThread(base, parameters, callback);
    }
}
