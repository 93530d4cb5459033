/*
 * Wraps an Android WebView with JavaScript enabled, zoom off and the horizontal scroll bar hidden,
 * optionally built as a nested-scroll variant. Touches reach a double-tap gesture detector only
 * while a DoubleTapListener is set. Callers register one WebViewClient implementation through
 * configureWebViewClients. It is fanned out to both a platform WebViewClient and a
 * WebChromeClient, and console messages are reformatted on the way. A JavaScript bridge forwards
 * page messages to a JavascriptInterface.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class WebViewWrapper {

    public interface WebViewClient {
        void onPageFinished(View view, final String url);
        @SuppressWarnings("deprecation")
        void onReceivedError(View view, int errorCode, String description, String failingUrl);
        WebResourceResponse shouldInterceptRequest(WebView view, String url);
        boolean shouldOverrideUrlLoading(View view, String targetURL);

        void onProgressChanged(View view, int progress);
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView();
        void onConsoleMessage(View webView, String message);
    }

    public interface JavascriptInterface {
        void messageReceived(String identifier, String event, String data);
    }

    /**
     * Consumes the double tap only when a listener is set; otherwise it returns false so the event
     * is not claimed.
     */
    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private DoubleTapGestureListener() {}

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(e);
                return true;
            }
            return false;
        }
    }

    public final String mBasePath;
    public final WebView mWebView;
    public DoubleTapListener mDoubleTapListener;

    public WebViewWrapper(Context context, String basePath) {
        this(context, basePath, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(Context context, String basePath, boolean nested) {
        mBasePath = basePath;
        if (nested) {
            mWebView = new NestedScrollWebView(context) {
                GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouchEvent(MotionEvent event) {
                    if (mDoubleTapListener != null) {
                        // The detector sees events only while a listener is set. Super still gets
                        // every event, so scrolling and clicks work either way.
                        mGestureDetector.onTouchEvent(event);
                    }
                    return super.onTouchEvent(event);
                }
            };
        } else {
            mWebView = new WebView(context) {
                GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouchEvent(MotionEvent event) {
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(event);
                    }
                    return super.onTouchEvent(event);
                }
            };
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        configureWebChromeClient();
    }

    public WebView getView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void refresh() {
        mWebView.reload();
    }

    /**
     * Runs the script through a javascript: URL, so no result comes back. The overload below uses
     * evaluateJavascript and passes the result to the callback.
     */
    public void evaluateJavascript(String javascript) {
        getView().loadUrl("javascript:" + javascript);
    }

    public void evaluateJavascript(String javascript, ValueCallback<String> callback) {
        getView().evaluateJavascript(javascript, callback);
    }

    /**
     * Clears the listener so later double taps are ignored, then stops loading; the view itself is
     * left in place.
     */
    public void dispose() {
        mDoubleTapListener = null;
        getView().stopLoading();
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        getView().addJavascriptInterface(object, name);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(JavascriptInterface javascriptInterface) {
        // The page calls postMessageOnUiThread on the global object named RichieAndroidJSI, and
        // messageReceived then runs on the main thread.
        getView().addJavascriptInterface(new WebViewJavascriptInterface() {
            @Override
            public void messageReceived(String identifier, String event, String data) {
                javascriptInterface.messageReceived(identifier, event, data);
            }
        }, "RichieAndroidJSI");
    }

    public void configureWebViewClients(WebViewClient webViewClient) {
        // Each override forwards to the single client. This replaces the placeholder chrome client
        // set in the constructor.
        getView().setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                // A null url returns null, which lets the WebView load the request itself.
                return url != null ?  webViewClient.shouldInterceptRequest(webView, url) : null;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }
        });
        getView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webViewClient.onProgressChanged(view, newProgress);
            }
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webViewClient.onShowCustomView(view, callback);
            }
            @Override
            public void onHideCustomView() {
                webViewClient.onHideCustomView();
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                postConsoleMessage(getView(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                // Returning true marks the message as handled, so the WebView does not log it
                // again.
                return true;
            }
        });
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mDoubleTapListener = doubleTapListener;
    }

    /**
     * Sets an empty chrome client so the view has one before configureWebViewClients runs.
     */
    private void configureWebChromeClient() {
        getView().setWebChromeClient(new WebChromeClient() {});
    }

    private void postConsoleMessage(View webView, String message, int line, String source, WebViewClient webViewClient) {
        String fileName;
        if (TextUtils.isEmpty(source)) {
            fileName = "UNKNOWN";
        } else {
            fileName = source;
            try {
                // Keep only the part of the source after the base path
                final String[] split = mBasePath != null ? fileName.split(mBasePath + "/") : fileName.split("/");
                fileName = split[split.length - 1];
            } catch (Exception ignored) {
            }
        }
        webViewClient.onConsoleMessage(webView, "[" + fileName + ":" + line + "] " + message);
    }
}
