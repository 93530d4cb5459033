/*
 * Hosts an MRAID ad in a WebViewWrapper and bridges it in both directions. Messages posted from
 * page JavaScript pass through the JavaScript interface to RichieMraidEventProcessor. The
 * processor calls back into this class as callback handler, URL interceptor and app-event sink,
 * and those calls are forwarded to the optional Listener. Each page load sends the ad its device
 * capabilities. didAppear and didDisappear send visibility only after that, and an early didAppear
 * is held until the page finishes. Navigation is routed by scheme to the modal browser, dialer,
 * SMS, mail or external browser.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

public class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler, RichieMraidEventProcessor.UrlInterceptor, RichieMraidEventProcessor.AppEvents {
    public interface Listener {
        void onClose();
        void onWebViewLoaded(boolean isLocal);
        void onSetConsent(@Nullable String consentsJSON);
        void onSetSwipingEnabled(boolean enabled);
        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);
        WebResourceResponse shouldInterceptRequest(WebView webView, String url);
        void onLinkClicked(String url);
        boolean skipOverrideUrlLoading(View view, String url);
        void onOpenSignIn();
        boolean contentInterceptedByClient(String url);
        void onEventReceived(String type, String name);
        void onConsoleMessage(String message);
        void onProgressChanged(WebView view, int newProgress);
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView();
    }

    public final WebViewWrapper mWebViewWrapper;

    public final Context mContext;

    public final RichieMraidEventProcessor mEventProcessor;

    public final Ad mAd;

    /**
     * Cached capability list, built on first use by getMraidDeviceCapabilities; later calls return
     * it unchanged.
     */
    public String mMraidDeviceCapabilities;
    @Nullable
    public String mUrl;
    /**
     * True once adWasLoaded has been sent for the current page; the visibility methods send
     * nothing while it is false.
     */
    public boolean mWebViewLoaded;
    /**
     * Records a didAppear that arrived before the page finished, so onPageFinished can replay it.
     */
    public boolean mPendingDidAppearEvent = false;
    /**
     * True while adBecameVisible was the last visibility event sent; it stops duplicate appear or
     * dismiss calls.
     */
    public boolean mVisible;

    /**
     * May be null at any time, since dispose clears it, so every forward checks it first.
     */
    public Listener mListener;

    public MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, @Nullable Ad ad) {
        mContext = context;
        mEventProcessor = eventProcessor;
        // The processor is wired to this object in all three roles before the web view is created,
        // so events raised during setup already have a target.
        mEventProcessor.setCallbackHandler(this);
        mEventProcessor.setUrlInterceptor(this);
        mEventProcessor.setAppEvents(this);
        // When an ad exists, the parent of its local index goes to the factory; without an ad the
        // factory gets null.
        mWebViewWrapper = WebViewWrapperFactory.webViewWrapper(context, ad != null ? ad.getLocalIndex().getParent() : null);
        mAd = ad;
        configureWebView();
    }

    private void configureWebView() {
        configureJavascriptInterface();
        configureWebViewClient();
    }

    private void configureJavascriptInterface() {
        // Each bridge message goes to the event processor first, and then the listener gets the
        // scheme and event name. The listener is copied to a local so it cannot turn null between
        // the check and the call.
        mWebViewWrapper.configureJavascriptInterface((scheme, event, queryString) -> {
            mEventProcessor.handleEventMessage(scheme, event, queryString, getAdIdentifier(), mContext);
            Listener listener = mListener;
            if (listener != null) {
                listener.onEventReceived(scheme, event);
            }
        });
    }

    private String getAdIdentifier() {
        // Without an ad, events are tagged with an empty identifier.
        return mAd != null ? mAd.getIdentifier() : "";
    }

    private String getMraidDeviceCapabilities() {
        if (mMraidDeviceCapabilities != null) {
            return mMraidDeviceCapabilities;
        }

        // storePicture is always listed and the rest depend on the device. For example, a phone
        // with telephony, a calendar app and hardware acceleration yields
        // 'storePicture','sms','tel','calendar','inlineVideo'.
        String capabilities = "'storePicture'";

        if (mContext.getPackageManager() != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            capabilities += ",'sms','tel'";
        }
        // Calendar support means that some installed app can handle an insert into calendar
        // events.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        if (Helpers.isIntentAvailable(mContext, intent)) {
            if (capabilities.length() > 0) {
                capabilities += ",";
            }
            capabilities += "'calendar'";
        }

        // This reads hardware acceleration at the first call only; because the result is cached,
        // later changes are not reflected.
        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilities += ",'inlineVideo'";
        }

        mMraidDeviceCapabilities = capabilities;
        return mMraidDeviceCapabilities;
    }

    private void configureWebViewClient() {
        WebViewWrapper.WebViewClient webViewClient = new WebViewWrapper.WebViewClient() {
            @Override
            public void onPageFinished(@NonNull View webView, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, url);
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(@NonNull View view, String url) {
                // When the listener asks to skip, returning false lets the web view load the URL
                // itself, bypassing all scheme routing.
                if (mListener != null) {
                    if (mListener.skipOverrideUrlLoading(view, url)) {
                        return false;
                    }
                }
                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(@NonNull View webView, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);

                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onConsoleMessage(@NonNull View webView, String consoleMessage) {
                Log.debug(consoleMessage);
                if (mListener != null) {
                    mListener.onConsoleMessage(consoleMessage);
                }
            }

            @Override
            public void onProgressChanged(@NonNull View view, int newProgress) {
                if (mListener != null) {
                    // The cast relies on the wrapper's view being a WebView, as getWebView also
                    // does.
                    mListener.onProgressChanged((WebView) view, newProgress);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (mListener != null) {
                    mListener.onHideCustomView();
                }
            }
        };
        mWebViewWrapper.configureWebViewClients(webViewClient);
    }

    private void onPageFinished(String url) {
        Log.debug(url);
        boolean local = false;
        // A local file page resets the flag, so every local load sends adWasLoaded again. Repeated
        // finishes of non-file pages send it only once.
        if (url.startsWith("file:")) {
            mWebViewLoaded = false;
            local = true;
        }
        if (!mWebViewLoaded) {
            // Tell the ad which features are supported by this device (e.g. tel, sms, calendar)
            String js = "richie.sdk.adWasLoaded({supports:[" + getMraidDeviceCapabilities() + "]})";

            // Evaluate the MRAID capabilities and set the flag that the web view has been loaded
            Log.debug("Capabilities: " + getMraidDeviceCapabilities());
            // The flag is set before didAppear is replayed, because didAppear returns early while
            // it is false.
            mWebViewLoaded = true;

            // mWebViewLoaded triggers evaluating adBecameVisible event to the JavaScript layer,
            // so make sure that it is set here when the page has loaded
            if (mPendingDidAppearEvent) {
                // Because the web view had not been loaded, didAppear() was a no-op
                // and is now executed
                didAppear();
            }

            // When an appearance was pending, adBecameVisible has already been evaluated before
            // this adWasLoaded call.
            mWebViewWrapper.evaluateJavascript(js);
        }
        if (mListener != null) {
            // The listener hears about every finish; local is true only for file: URLs.
            mListener.onWebViewLoaded(local);
        }
    }

    private boolean shouldOverrideUrlLoading(View view, String url) {
        // The order of checks matters: the modal-browser prefix, then mailto, tel or voicemail,
        // sms, then the listener's interception, then http(s). Returning true tells the web view
        // the URL was handled; false lets it load in place.
        String clickURL = parseRichieModalBrowserScheme(url);
        if (clickURL != null) {
            if (mListener != null) {
                mListener.onLinkClicked(clickURL);
            }
            mEventProcessor.postMraidOpenUrl(clickURL, getAdIdentifier(), mContext);
            return true;
        }

        if (url.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        boolean isCallSupported = url.startsWith("tel:") || url.startsWith("voicemail:");
        if (isCallSupported) {
            MraidSystemEvents.openPhoneDialer(url, view.getContext());
            return true;
        }

        if (url.startsWith("sms:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        if (mListener != null) {
            if (mListener.contentInterceptedByClient(url)) {
                return true;
            }
        }

        // Web links leave the ad: the listener is notified first, then MraidSystemEvents opens the
        // link.
        boolean isHttpLink = url.startsWith("http:") || url.startsWith("https:");
        if (isHttpLink) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }
            MraidSystemEvents.openUrl(url, null, view.getContext());
            return true;
        }

        // Any other scheme, such as file: or about:, loads inside the web view.
        return false;
    }

    public static String parseRichieModalBrowserScheme(String url) {
        String scheme = null;
        String headerToRemove = null;
        if (url.startsWith("richie-modal-browser-https://")) {
            scheme = "https";
            headerToRemove = "richie-modal-browser-https://";
        } else if (url.startsWith("richie-modal-browser-http://")) {
            scheme = "http";
            headerToRemove = "richie-modal-browser-http://";
        } else if (url.startsWith("richie-modal-browser://")) {
            scheme = "http";
            headerToRemove = "richie-modal-browser://";
        }

        if (headerToRemove != null && scheme != null) {
            return scheme + "://" + url.replace(headerToRemove, "");
        }

        return null;
    }

    // Callback handler from RichieMraidEventProcessor
    @Override
    public void onCallback(String callback) {
        mWebViewWrapper.evaluateJavascript(callback);
    }

    /**
     * setUrl must be called first; with a null URL nothing loads.
     */
    public void load() {
        if (mUrl == null) {
            Log.warn("url is null");
            return;
        }
        mWebViewWrapper.loadUrl(mUrl);
    }

    /**
     * Clearing the listener first stops web view callbacks during or after disposal from reaching
     * the owner.
     */
    public void dispose() {
        mListener = null;
        mWebViewWrapper.dispose();
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    /**
     * Repeated calls while visible send nothing.
     */
    public void didAppear() {
        if (mVisible) {
            // Already visible
            return;
        }
        if (!mWebViewLoaded) {
            // Cannot evaluate JS without loading the web view first
            Log.debug("Web view hasn't been loaded yet.");
            mPendingDidAppearEvent = true;
            return;
        }

        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    public void didDisappear() {
        // Clearing the pending flag here means a page that finishes after a disappear does not
        // announce visibility.
        mPendingDidAppearEvent = false;
        if (!mVisible) {
            // Already invisible
            return;
        }
        if (!mWebViewLoaded) {
            // Cannot evaluate JS without loading the web view first
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }

        evaluateAdWasDismissed();
        mVisible = false;
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    public void evaluateJavascript(String javascript) {
        mWebViewWrapper.evaluateJavascript(javascript);
    }

    public void evaluateJavascript(String javascript, ValueCallback<String> resultCallback) {
        mWebViewWrapper.evaluateJavascript(javascript, resultCallback);
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public WebViewWrapper getWebViewWrapper() { return mWebViewWrapper; }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mWebViewWrapper.setDoubleTapListener(listener);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean shouldSkipOpeningUrl(String urlRequested) {
        if (mListener != null) {
            return mListener.contentInterceptedByClient(urlRequested);
        }
        return false; // don't skip opening by default
    }

    @Override
    public void onClose() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void setSwipingEnabled(boolean enabled) {
        if (mListener != null) {
            mListener.onSetSwipingEnabled(enabled);
        }
    }

    @Override
    public void onSetConsent(@Nullable String consentsJSON) {
        if (mListener != null) {
            mListener.onSetConsent(consentsJSON);
        }
    }

    @Override
    public void openSignIn() {
        if (mListener != null) {
            mListener.onOpenSignIn();
        }
    }

    /**
     * Constructor for use without an ad: it builds its own event processor around the store and a
     * MraidNativeRequest on the queue, with null as the processor's first argument.
     */
    public MraidWebViewWrapper(Context context, KeyValueStore store, IUrlDownloadQueue downloadQueue) {
        this(context, new RichieMraidEventProcessor(null, store, new MraidNativeRequest(downloadQueue)), null);
    }
}
