/*
 * Hosts one ad inside a LinearLayout. configure() registers the view with the ad's manager and
 * starts a background read of the ad's JSON config, and that result decides whether a NativeView
 * or an MRAID web view becomes the single child content view. didAppear() and didDisappear() track
 * visibility and time the impression, which is posted to the event processor when the view leaves
 * sight or is detached from the window while visible. When the context is an Activity, lifecycle
 * helpers replay those calls on app background and foreground transitions and dispose the view if
 * its activity is destroyed first. Callers configure the view once and call dispose() when done.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Process;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdView is a wrapper around {@link MraidWebViewWrapper} or {@link NativeView}.
 */
public class AdView extends LinearLayout {
    /**
     * Highest native config featureLevel that isNativeAdConfigValid() accepts; a featureLevel of 0
     * or above this value is rejected.
     */
    public static final int AD_CONFIG_FEATURE_LEVEL = 1;
    /**
     * Native config file looked up in the ad's directory; when it is absent or invalid, the ad is
     * shown through the MRAID web view instead.
     */
    public static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

    public RichieMraidEventProcessor mEventProcessor;
    public AdManagerInternal         mAdManager;
    public Ad                        mAd;
    /**
     * Set by each didAppear(); the posted impression duration is measured from this moment to the
     * time of posting.
     */
    public Date                      mAdImpressionStart;
    public Listener                  mListener;
    public MraidWebViewWrapper       mMraidWebViewWrapper;
    /**
     * Whichever child was created, the web view or the NativeView; loadAdView sizes it to this
     * view once it is added.
     */
    public View mContentView;
    public NativeView                mNativeView;
    public InternalListener mInternalListener;
    public ActivityLifecycleNotifier mActivityLifecycleNotifier;
    public ApplicationLifecycle mApplicationLifecycle;

    /**
     * True from didAppear() until didDisappear(), a window detach or going to background; it makes
     * repeated didAppear() or didDisappear() calls no-ops.
     */
    public boolean mAdViewVisible;
    /**
     * Set when the app went to background while this view was visible, so that the foreground
     * callback knows to call didAppear() again.
     */
    public boolean mAdViewVisibleButInBackground;
    /**
     * Set once content is ready. It keeps onAdLoaded to one call per load and must be true before
     * an impression is posted.
     */
    public boolean mAdViewLoaded;
    /**
     * Set only by a web view load failure; postImpression then reports an error event instead of
     * an impression.
     */
    public boolean mAdViewLoadFailed;
    /**
     * Becomes true on the first successful didAppear() and is never reset; dispose() reads it to
     * decide whether the did-not-appear callbacks run.
     */
    public boolean mAdViewShown;
    /**
     * Once true, the public methods log and return, and pending background tasks drop their
     * results.
     */
    public boolean mDisposed;

    /**
     * Callbacks run in the order they were added; dispose() clears all three lists.
     */
    public final List<Runnable> mViewDidAppearCallbacks    = new ArrayList<>();
    public final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    public final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

    /**
     * AdView listener.
     */
    public interface Listener {
        void onAdLoaded(Ad ad);
    }

    /**
     * Lower-level hooks forwarded from the MRAID web view only; native ad link clicks go to the
     * event processor instead.
     */
    public interface InternalListener {
        void onLinkClicked(String url);
        void onEventReceived(String event, String params);
        void onConsoleMessage(String message);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Configure this view with an ad.
     * <p>
     * An instance of AdView is not reusable but must be disposed properly, in {@link android.app.Activity#onDestroy()}
     * for example.
     *
     * @param ad ad resource for this particular view
     * @param listener listener
     */
    public void configure(Ad ad, Listener listener) {
        configure(ad, listener, null, "");
    }

    public void configure(SlotAdFlight slotAdFlight, Listener listener) {
        // The slot name is passed so that configure() registers this view under that slot before
        // the slot flight itself is linked to the view.
        configure(slotAdFlight.getAd(), listener, null, slotAdFlight.getSlotName());

        // A disposed view has a null mAdManager because configure() returned early, so this
        // assertion trips in that case.
        Assertions.assertTrue(mAdManager != null);
        mAdManager.registerAdViewWithSlotAd(this, slotAdFlight);
    }

    /**
     * Rejects disposed or already configured views, captures the ad's manager and event processor,
     * registers the view, then starts the asynchronous load.
     */
    public void configure(Ad ad, Listener listener,
                          InternalListener internalListener, String slotName) {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }

        // Both helpers are null unless the context is an Activity, so background handling and
        // auto-dispose only work for views created with an activity context.
        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());

        mAdManager = ad.getAdManagerInternal();
        mAd = ad;
        mListener = listener;
        mInternalListener = internalListener;
        mEventProcessor = mAdManager.getEventProcessor();

        // This has to be done earlier than anything that calls AdView.didAppear()
        mAdManager.registerAdView(this, slotName);

        // Returns at once; the content view is attached later, in the load task's onPostExecute.
        loadAdView(mAdManager, mAd, mEventProcessor);
    }

    /**
     * Dispose this view and reset all associated resources. You should <b>always</b> explicitly
     * call this when this view should be destroyed.
     * <p>
     * If called before {@link #didAppear()}, the callbacks added via
     * {@link #addViewDidNotAppearCallback(Runnable)} will be invoked.
     */
    public void dispose() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        // An unconfigured view has no ad yet. dispose() then returns without setting mDisposed,
        // and finalize() will throw.
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // These callbacks fire only if didAppear() never succeeded during this view's life.
        if (!mAdViewShown) {
            for (Runnable callback : mViewDidNotAppearCallbacks) {
                callback.run();
            }
        }

        // Children and lifecycle listeners are torn down before the ad and manager references are
        // cleared.
        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }
        if (mNativeView != null) {
            mNativeView.dispose();
            mNativeView = null;
        }
        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }
        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;

        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();

        // Set last, so callbacks run earlier in this method still see a live, configured view.
        mDisposed = true;
    }

    /**
     * Methods will be called each time {@link #didAppear()} marks the view visible.
     */
    public void addViewDidAppearCallback(Runnable runnable) {
        mViewDidAppearCallbacks.add(runnable);
    }

    /**
     * Methods will be called each time {@link #didDisappear()} marks the view invisible.
     * Will NOT be called if the view is not currently visible.
     */
    public void addViewDidDisappearCallback(Runnable runnable) {
        mViewDidDisappearCallbacks.add(runnable);
    }

    /**
     * Methods will be called if {@link #dispose()} gets called before {@link #didAppear()} gets called.
     */
    public void addViewDidNotAppearCallback(Runnable runnable) {
        mViewDidNotAppearCallbacks.add(runnable);
    }

    /**
     * Mark this view became visible by the user. It will reset back to visible when resuming the
     * app (but only when the ad view was visible).
     * As soon as the ad view becomes invisible again, call {@link #didDisappear()}.
     * <p>
     * <b>Note: </b> This <b>must</b> be called when {@link android.app.Activity#onResume()} is
     * called if it is visible, and when the view becomes visible afterwards.
     */
    public void didAppear() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // The web view is told first. If it is still loading, onWebViewLoaded repeats this call
        // after the load completes, because mAdViewVisible is true by then.
        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }

        // Each appearance restarts the impression clock, so one impression covers one visible
        // span.
        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        mAdViewShown = true;

        for (Runnable callback : mViewDidAppearCallbacks) {
            callback.run();
        }
    }

    /**
     * Mark this view became invisible to the user. It will also be marked invisible when the app
     * is going to the background, but only if it was actually visible.
     * <p>
     * <b>Note: </b>This has to be called when the view becomes invisible. Also it <b>must</b> be
     * called when {@link android.app.Activity#onPause()} is called if it is visible.
     *
     * @see #dispose()
     */
    public void didDisappear() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (!mAdViewVisible) {
            Log.debug("Ad view is not visible.");
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }
        // The impression is posted before the flag is cleared; afterwards a window detach finds
        // the view not visible and does not post a second time.
        postImpression(mAd.getIdentifier());
        mAdViewVisible = false;

        for (Runnable callback : mViewDidDisappearCallbacks) {
            callback.run();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mDisposed) {
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // Post the impression here if the view is detached while still marked visible.
        if (mAdViewVisible) {
            postImpression(mAd.getIdentifier());
            // Clearing the flag keeps a later didDisappear() from posting the same impression
            // again.
            mAdViewVisible = false;
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            if (!mDisposed) {
                throw new IllegalStateException("Ad view has not been disposed properly!");
            }
        } finally {
            // Runs even when the exception above is thrown, so the superclass finalizer is never
            // skipped.
            super.finalize();
        }
    }

    /**
     * Only the MRAID path creates a wrapper, so this returns null for native ads and before
     * loading has finished.
     */
    public WebViewWrapper getWebViewWrapper() {
        if (mMraidWebViewWrapper != null) {
            return mMraidWebViewWrapper.getWebViewWrapper();
        }

        return null;
    }

    private MraidWebViewWrapper createMraidWebView(Ad ad, RichieMraidEventProcessor eventProcessor) {
        // Builds and wires the wrapper but does not load it; loading starts only after mraid.js
        // has been copied.
        final MraidWebViewWrapper mraidWebViewWrapper = new MraidWebViewWrapper(getContext(), eventProcessor, ad);

        mraidWebViewWrapper.getWebView().setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mraidWebViewWrapper.setListener(new MraidWebViewWrapper.Listener() {
            @Override
            public void onWebViewLoaded(boolean momentFlipped) {
                Log.debug("");
                if (mDisposed) {
                    return;
                }
                if (momentFlipped) {
                    // Reset interesting things to their initial values
                    mAdViewLoaded = false;
                }
                // didAppear() may have run while content was still loading; the web view is told
                // once per load that it is visible.
                if (mAdViewVisible && !mAdViewLoaded) {
                    mraidWebViewWrapper.didAppear();
                }
                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }
                mAdViewLoaded = true;
            }

            @Override
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                Log.debug("");
                // Only recorded here; the failure is reported later, at the point where an
                // impression would be posted.
                mAdViewLoadFailed = true;
            }

            @Override
            public boolean contentInterceptedByClient(String url) {
                return false;
            }

            @Override
            public boolean skipOverrideUrlLoading(View view, String url) {
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return null;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            }

            @Override
            public void onHideCustomView() {
            }

            @Override
            public void onLinkClicked(String url) {
                if (mInternalListener != null) {
                    mInternalListener.onLinkClicked(url);
                }
            }

            @Override
            public void onEventReceived(String eventName, String eventParams) {
                Log.debug(eventName + ", " + eventParams);
                if (mInternalListener != null) {
                    mInternalListener.onEventReceived(eventName, eventParams);
                }
            }

            @Override
            public void onSetConsent(String consent) {
            }

            @Override
            public void onSetSwipingEnabled(boolean enabled) {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onOpenSignIn() {
            }

            @Override
            public void onConsoleMessage(String message) {
                if (mInternalListener != null) {
                    mInternalListener.onConsoleMessage(message);
                }
            }
        });
        // Only the URL is set here; load() is called after the mraid copy completes.
        mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());

        return mraidWebViewWrapper;
    }

    private void createMraidWebView(final Ad ad, RichieMraidEventProcessor eventProcessor, AdManagerInternal adManager) {
        mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor);

        addView(mMraidWebViewWrapper.getWebView());
        // mContentView is set so that loadAdView can size this child after adding it.
        mContentView = mMraidWebViewWrapper.getWebView();
        // Copy mraid.js
        copyMraidAndStartLoading(ad, adManager, mMraidWebViewWrapper);
    }

    private void copyMraidAndStartLoading(final Ad ad, final AdManagerInternal adManager, final MraidWebViewWrapper mraidWebViewWrapper) {
        // Copy mraid.js in the background, then load the web view
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // Lowers this worker thread's priority so that the file copy does not compete with
                // UI work.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // The view may have been disposed during the copy, in which case the wrapper has
                // already been torn down.
                if (mDisposed) {
                    return;
                }
                Log.debug("URL: " + ad.getLocalIndexURL());
                mraidWebViewWrapper.load();
            }
        }.executeOnExecutor(adManager.getExecutor());
    }

    public static JSONObject loadNativeAdConfig(Ad ad) {
        // loadAdView treats a null result as no native config and falls back to the MRAID web
        // view.
        return Helpers.loadJsonObject(new File(ad.getDir(), AD_CONFIG_FILE_NAME));
    }

    /**
     * Example: {"featureLevel":1,"layers":[]} passes, while featureLevel 0 or 2 fails. A missing
     * featureLevel makes getInt throw, and that is reported as a bad config. For layers only the
     * key's presence is checked, not its type.
     */
    public static boolean isNativeAdConfigValid(JSONObject nativeAdJson) {
        if (nativeAdJson == null) {
            Log.error("Missing native ad config.");
            return false;
        }

        try {
            int featureLevel = nativeAdJson.getInt("featureLevel");
            if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
                Log.error("Native ad feature level " + featureLevel + " not supported");
                return false;
            }
            if (!nativeAdJson.has("layers")) {
                Log.error("Native ad layers config is missing.");
                return false;
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config.");
            return false;
        }

        return true;
    }

    /**
     * Native content is built synchronously, so the view counts as loaded at once and onAdLoaded
     * fires here rather than from a web view callback.
     */
    private void createNativeView(JSONObject nativeAdJson, Executor imageExecutor, Ad ad) {
        mNativeView = new NativeView(getContext(), ad, nativeAdJson, new NativeView.Listener() {
            @Override
            public void onLinkClicked(String href) {
                onNativeViewLinkClicked(href);
            }
        }, imageExecutor);
        mNativeView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(mNativeView);
        mContentView = mNativeView;

        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;
    }

    private void onNativeViewLinkClicked(String href) {
        if (mEventProcessor != null && mAd != null) {
            // Native link clicks become MRAID open-url events keyed by the ad identifier; they are
            // ignored once dispose() has cleared these fields.
            mEventProcessor.postMraidOpenUrl(href, mAd.getIdentifier(), getContext());
        }
    }

    /**
     * Reads the native config on the adManager's executor, then on completion creates the matching
     * child view and sizes it to this view.
     */
    private void loadAdView(final AdManagerInternal adManager, final Ad ad, final RichieMraidEventProcessor eventProcessor) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            public JSONObject doInBackground(Void... voids) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Skips the disk read when dispose() has already been observed; onPostExecute
                // checks the flag again.
                if (mDisposed) {
                    return null;
                }

                Log.verbose("Loading native ad config from disk.");

                return loadNativeAdConfig(ad);
            }

            @Override
            public void onPostExecute(JSONObject nativeAdConfig) {
                if (mDisposed) {
                    return;
                }

                // A valid native config selects 1, giving a NativeView on a black background. A
                // missing or invalid config selects 2, giving the MRAID web view on a white
                // background.
                int adLoadingMethod = 0;
                if (nativeAdConfig != null && isNativeAdConfigValid(nativeAdConfig)) {
                    adLoadingMethod = 1;
                } else {
                    adLoadingMethod = 2;
                }

                switch (adLoadingMethod) {
                    case 1:
                        createNativeView(nativeAdConfig, adManager.getExecutor(), ad);
                        setBackgroundColor(Color.BLACK);
                        break;
                    case 2:
                        createMraidWebView(ad, eventProcessor, adManager);
                        setBackgroundColor(Color.WHITE);
                        break;
                    default:
                        Log.error("Ad type should be mraid or native.");
                        break;
                }

                // Lay the content view out to fill this view's current size
                if (mContentView != null) {
                    mContentView.setBackgroundColor(Color.TRANSPARENT);
                    // EXACTLY specs give the child this view's current width and height. Before
                    // the first layout both are 0, and the layout pass requested by addView sizes
                    // the child later.
                    mContentView.measure(
                            View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
                    mContentView.layout(0, 0, getWidth(), getHeight());
                }
            }
        }.executeOnExecutor(adManager.getExecutor());
    }

    /**
     * The checks run in order: didAppear() never called, content not loaded, load failed (an error
     * is reported instead), and not configured. The analytics event is sent only when every check
     * passes.
     */
    private void postImpression(String adIdentifier) {
        Log.debug("");
        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }
        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }
        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }
        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // Example: a visible span of 2500 ms yields
        // {"notificationType":"impression","duration":2.5}.
        String eventParams = "{\"notificationType\":\"impression\",\"duration\":" + getImpressionDurationAsString() + "}";
        mEventProcessor.handleEventMessage("richie.analyticsevent", eventParams, null, adIdentifier, getContext());
    }

    private void postError() {
        if (mAdManager == null || mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        try {
            // The error event is recorded through the ad manager with the path ["ad_load_failed"],
            // the visible duration and the ad identifier.
            JSONArray eventPath = new JSONArray().put("ad_load_failed");
            JSONObject eventParams = new JSONObject();
            eventParams.put("duration", getImpressionDurationAsString());
            eventParams.put("adID", mAd.getIdentifier());

            mAdManager.addErrorAnalyticsEvent(eventPath, eventParams);
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    /**
     * Returns the seconds since the last didAppear() as a decimal string, so 1234 ms gives
     * "1.234"; returns "0" if the view was never shown.
     */
    private String getImpressionDurationAsString() {
        if (mAdImpressionStart != null) {
            Date now = new Date();
            return String.valueOf((now.getTime() - mAdImpressionStart.getTime()) / 1000.0);
        }

        return "0";
    }

    private ApplicationLifecycle createApplicationLifecycle(Context context)
    {
        if (context == null || !(context instanceof Activity)) {
            return null;
        }

        Activity activity = (Activity)context;
        // The callbacks are registered on the Application, so they follow the whole app's
        // foreground and background state rather than this one activity's.
        Application application = activity.getApplication();

        return new ApplicationLifecycle(application, new ApplicationLifecycle.Callbacks() {
            @Override
            public void onAppToForeground() {
                // Only a view that was visible when the app went to background is shown again; the
                // flag is cleared either way.
                if (mAdViewVisibleButInBackground) {
                    didAppear();
                }
                mAdViewVisibleButInBackground = false;
            }

            @Override
            public void onAppToBackground() {
                if (mAdViewVisible) {
                    // didDisappear() posts the impression and clears mAdViewVisible; the flag
                    // records that the view should reappear on foreground.
                    didDisappear();
                    mAdViewVisibleButInBackground = true;
                }
            }
        });
    }

    private ActivityLifecycleNotifier createActivityLifecycleNotifier(Context context)
    {
        if (context == null || !(context instanceof Activity)) {
            return null;
        }

        Activity activity = (Activity)context;

        return new ActivityLifecycleNotifier(activity) {
            @Override
            public void onActivityDestroyed()
            {
                // A view already disposed by its owner needs nothing more; otherwise dispose()
                // also stops this notifier.
                if (mDisposed) {
                    return;
                }
                Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
                AdView.this.dispose();
            }
        };
    }
}
