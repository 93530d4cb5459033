/*
 * Routes messages from ad web content by their "base" name. Open-URL, video, form and analytics
 * messages are reported to the analytics processor when a logger was given. Persisted parameters
 * are read and written through the KeyValueStore, native requests go to MraidNativeRequest, and
 * sign-in, close, swiping and consent go to AppEvents. Replies to the page are JavaScript calls of
 * the form richie.sdk.executeCallback(id, result), handed to the CallbackHandler. The handler,
 * interceptor and app events are set through setters after construction, and get and native
 * requests are dropped while no CallbackHandler is set.
 */
package fi.selbenix.ads;

import android.content.Context;

import fi.selbenix.common.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RichieMraidEventProcessor {

    public static final String IMPRESSION_KEY = "impression";
    public static final String DATA_KEY = "data";
    public static final String NOTIFICATION_TYPE_KEY = "notificationType";
    public static final String URL_KEY = "url";
    public static final String TARGET_KEY = "target";
    public static final String SUBMIT_FORM_EVENT_KEY = "form";
    public static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";
    public static final String DURATION_KEY = "duration";
    public static final String PAYLOAD_KEY = "payload";
    public static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";

    public final KeyValueStore mGlobalParametersStore;
    public final MraidNativeRequest mMraidNativeRequest;
    public CallbackHandler mCallbackHandler;
    public UrlInterceptor mUrlInterceptor;
    /**
     * Null when no logger was given; sendEventToAnalytics then does nothing.
     */
    public final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    public AppEvents mAppEvents;

    public RichieMraidEventProcessor(IAnalyticsLogger analyticsLogger, KeyValueStore globalParametersStore, MraidNativeRequest mraidNativeRequest) {
        if (analyticsLogger != null) {
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
        } else {
            mAnalyticsMraidEventProcessor = null;
        }
        mGlobalParametersStore = globalParametersStore;
        mMraidNativeRequest = mraidNativeRequest;
    }

    /**
     * Returning true drops an open request entirely: no analytics event and no system open. It is
     * not consulted when the target is "browser".
     */
    public interface UrlInterceptor {
        boolean shouldSkipOpeningUrl(String url);
    }

    public interface CallbackHandler {
        void onCallback(String callbackString);
    }

    public interface AppEvents {
        void openSignIn();
        void onClose();
        void setSwipingEnabled(boolean enabled);
        void onSetConsent(String content);
    }

    /**
     * Parameters must be JSON object text; any parse failure, or a "payload" that is not an
     * object, is logged and the message is dropped. adIdentifier is added to the parsed object so
     * that analytics events carry it, while callback is only logged. Bases not listed in the
     * switch do nothing. For example, base "richie.disableSwipingInContainer" with "{}" calls
     * setSwipingEnabled(false).
     */
    public void handleEventMessage(String base, String parameters, String callback, String adIdentifier, Context context) {
        Log.debug("Base: " + base);
        Log.debug("Parameters: " + parameters);
        Log.debug("Callback: " + callback);

        JSONObject json;
        JSONObject payload;
        try {
            json = new JSONObject(parameters);
            if (adIdentifier != null) {
                json.put("adIdentifier", adIdentifier);
            }

            if (json.has(PAYLOAD_KEY)) {
                payload = json.getJSONObject(PAYLOAD_KEY);
            } else {
                payload = null;
            }
        } catch (Exception e) {
            Log.error(e.toString());
            return;
        }

        switch (base) {
            case "mraid.open":
                handleOpenUrl(context, json, payload);
                break;
            case "mraid.playVideo":
                handlePlayVideo(context, json, payload);
                break;
            case "richie.submitForm":
                handleSubmitForm(json);
                break;
            case "richie.setGlobalPersistedParameter":
                handleSetGlobalPersistedParameter(payload);
                break;
            case "richie.getGlobalPersistedParameter":
                handleGetGlobalPersistedParameter(json, payload);
                break;
            case "richie.nativeRequest":
                handleNativeRequest(json, payload);
                break;
            case "richie.openSignIn":
                handleSignIn();
                break;
            case "richie.disableSwipingInContainer":
                handleEnableSwipingInContainer(false);
                break;
            case "richie.enableSwipingInContainer":
                handleEnableSwipingInContainer(true);
                break;
            case "richie.close":
                handleClose();
                break;
            case "richie.setConsent":
                // A setConsent message with no payload is ignored.
                if (payload != null) {
                    handleSetContent(payload.toString());
                }
                break;
            case RICHIE_ANALYTICS_EVENT:
                handleAnalyticsEvent(json);
                break;
        }
    }

    /**
     * Keeps a notificationType the page set; otherwise tags the event with RICHIE_ANALYTICS_EVENT
     * before sending.
     */
    private void handleAnalyticsEvent(JSONObject json) {
        try {
            if (json.has(NOTIFICATION_TYPE_KEY)) {
                sendEventToAnalytics(json);
            } else {
                json.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
                sendEventToAnalytics(json);
            }
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    private void handleClose() {
        mAppEvents.onClose();
    }

    private void handleSetContent(String parameters) {
        mAppEvents.onSetConsent(parameters);
    }

    private void handleEnableSwipingInContainer(boolean enable) {
        if (mAppEvents != null) {
            mAppEvents.setSwipingEnabled(enable);
        }
    }

    private void handleSignIn() {
        if (mAppEvents != null) {
            mAppEvents.openSignIn();
        }
    }

    /**
     * Needs a payload "key" and a top-level integer "requestIdentifier". The reply carries the
     * identifier so the page can match it to its request, and a missing store entry is sent as
     * JSON null.
     */
    private void handleGetGlobalPersistedParameter(JSONObject parameters, JSONObject payload) {
        if (payload == null) {
            return;
        }

        if (mCallbackHandler == null) {
            return;
        }

        String key;
        int requestIdentifier;
        try {
            key = payload.getString("key");
            requestIdentifier = parameters.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        String value = mGlobalParametersStore.get(key);
        // The value goes into JSON inside a single-quoted JavaScript string.
        String wrappedValue = value == null ? "null" : JSONObject.quote(value).replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the \' escapes added afterwards
        // are not doubled again. Example: the value it's becomes "it's" from quote, then "it\'s",
        // giving '{"value":"it\'s"}', which the JavaScript string turns back into
        // {"value":"it's"}. Likewise, a \n produced by quote becomes \\n and reads back as \n for
        // the JSON parser.
        String result = String.format(Locale.US, "'{\"value\":%s}'", wrappedValue);
        final String wrappedResult = "richie.sdk.executeCallback(" + requestIdentifier + ", " + result + ")";
        mCallbackHandler.onCallback(wrappedResult);
    }

    /**
     * A missing or JSON-null "value" stores null for the key, and a present "max-age" selects the
     * three-argument set. A missing "key" is logged and nothing changes.
     */
    private void handleSetGlobalPersistedParameter(JSONObject payload) {
        if (payload == null) {
            return;
        }

        try {
            String key = payload.getString("key");
            if (!payload.isNull("value")) {
                String value = payload.getString("value");
                if (payload.has("max-age")) {
                    double maxAge = payload.getDouble("max-age");
                    mGlobalParametersStore.set(key, value, maxAge);
                } else {
                    mGlobalParametersStore.set(key, value);
                }
            } else {
                mGlobalParametersStore.set(key, null);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    /**
     * The result from MraidNativeRequest is inserted into the call unquoted, as given. The lambda
     * reads mCallbackHandler when it fires, so the handler current at reply time gets the reply,
     * not necessarily the one checked here.
     */
    private void handleNativeRequest(JSONObject parameters, final JSONObject payload) {
        if (payload == null) {
            return;
        }

        if (mCallbackHandler == null) {
            return;
        }

        final int requestIdentifier;
        try {
            requestIdentifier = parameters.getInt("requestIdentifier");
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        mMraidNativeRequest.handleNativeRequest(payload, result -> {
            String callbackText = "richie.sdk.executeCallback(" + requestIdentifier + ", " + result + ")";
            mCallbackHandler.onCallback(callbackText);
        });

    }

    /**
     * Tags the whole parameter object as a "form" event; nothing else is done.
     */
    private void handleSubmitForm(JSONObject parameters) {
        try {
            parameters.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(parameters);
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }

    /**
     * The analytics event is sent first, even with no payload. The video is only started when the
     * payload has "data", and a missing "data" is logged after the event has gone out.
     */
    private void handlePlayVideo(Context context, JSONObject parameters, JSONObject payload) {
        try {
            parameters.put(NOTIFICATION_TYPE_KEY, "playvideo");
            sendEventToAnalytics(parameters);
            if (payload == null) {
                return;
            }
            MraidSystemEvents.playVideo(payload.getString(DATA_KEY), context);
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    /**
     * With a payload, "url" is required and "target" is optional. The interceptor may cancel the
     * open unless the target is "browser", and a cancelled open sends no analytics. Without a
     * payload nothing is sent or opened.
     */
    private void handleOpenUrl(Context context, JSONObject parameters, JSONObject payload) {
        try {
            String urlToOpen = "";
            String target = null;

            if (payload != null) {
                urlToOpen = payload.getString(URL_KEY);
                if (payload.has(TARGET_KEY)) {
                    target = payload.getString(TARGET_KEY);
                }
                // Let the interface client skip the opening url if needed.
                if (mUrlInterceptor != null && !"browser".equals(target) && mUrlInterceptor.shouldSkipOpeningUrl(urlToOpen)) {
                    return;
                }
            }

            parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
            if (payload != null) {
                parameters.put(URL_KEY, urlToOpen);
                sendEventToAnalytics(parameters);
                MraidSystemEvents.openUrl(urlToOpen, target, context);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void sendEventToAnalytics(JSONObject parameters) {
        if (mAnalyticsMraidEventProcessor == null) {
            return;
        }

        mAnalyticsMraidEventProcessor.processAnalyticsEvent(parameters);
    }

    /**
     * Wraps a URL as {"payload":{"url":...}} and feeds it through handleEventMessage, so opens
     * started natively pass through the same interceptor and analytics path as page requests.
     */
    public void postMraidOpenUrl(String url, String adIdentifier, Context context) {
        JSONObject parameter = new JSONObject();
        try {
            JSONObject payload = new JSONObject();
            payload.put(URL_KEY, url);
            parameter.put(PAYLOAD_KEY, payload);
        } catch (Exception e) {
            Log.warn(e.toString());
        }

        handleEventMessage("mraid.open", parameter.toString(), "", adIdentifier, context);
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
        mUrlInterceptor = urlInterceptor;
    }

    public void setAppEvents(AppEvents appEvents) {
        mAppEvents = appEvents;
    }
}
