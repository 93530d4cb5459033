/*
 * Sends analytics events as HTTP requests described by an HttpAnalyticsConfiguration. onEvent adds
 * device, app, time, consent, global and external attributes to the event. Then, for each
 * HttpAnalyticsEvent configured under that event name, it checks the required consent and builds a
 * template context that drops unconsented attributes and adds bound parameters. It renders the
 * body and headers from that context and queues a URLDownload. onCreate fills the display, app and
 * device fields from a Context, and the setters keep global, external and signed-in state that
 * later events pick up. analyticsContext returns the same enriched, consent-filtered map without
 * sending anything.
 */
package fi.selbenix.common.analytics.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;
import androidx.core.os.LocaleListCompat;

import fi.selbenix.common.Log;
import fi.selbenix.common.R;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class HttpEventLogger implements LibraryEventLogger, AnalyticsContextProvider {
    // Consent is fetched through this on every use rather than stored, so a change in consent
    // applies to the next event.
    public interface PrivacyPolicyConsentProvider {
        PrivacyPolicyConsentInterface privacyPolicyConsent();
    }

    public final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    public final String mAdvertisingIdentifier;
    public final boolean mIsLimitTrackingEnabled;
    public final IUrlDownloadQueue mDownloadQueue;
    public final String mUserAgent;
    public Display mDisplay;

    // Six S letters print the millisecond count padded to six digits, so 7 ms becomes 000007; the
    // constructor sets this format to UTC.
    public final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
    public final SimpleDateFormat mTimestampFormatRFC3339UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    // Not given a time zone, so it uses the device's zone and writes the local offset after the
    // milliseconds.
    public final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    // Placeholders until onCreate reads the package; events logged before onCreate carry these
    // values.
    public String mVersionNumber = "unknown";
    public String mAppName = "unknown";
    public String mApplicationId = "unknown";
    public String mDeviceType = "Android";

    public final PrivacyPolicyConsentProvider mPrivacyPolicyConsentProvider;

    public @Nullable JSONObject mGlobalAttributes;
    public @Nullable String mFirebaseInstanceId;

    public boolean mIsSignedIn;
    // Created on the first addExternalAttributes call. Injected after the global attributes and
    // before app and device info.
    public @Nullable Map<String, Object> mExternalAttributes;

    public HttpEventLogger(HttpAnalyticsConfiguration analyticsConfiguration,
                           @Nullable String advertisingIdentifier,
                           boolean isLimitTrackingEnabled,
                           IUrlDownloadQueue downloadQueue,
                           String userAgent,
                           PrivacyPolicyConsentProvider consentProvider,
                           @Nullable String firebaseInstanceId) {
        this.mAnalyticsConfiguration = analyticsConfiguration;
        this.mAdvertisingIdentifier = advertisingIdentifier;
        this.mIsLimitTrackingEnabled = isLimitTrackingEnabled;
        this.mDownloadQueue = downloadQueue;
        this.mUserAgent = userAgent;
        this.mPrivacyPolicyConsentProvider = consentProvider;
        this.mFirebaseInstanceId = firebaseInstanceId;
        // Only the first two formats are pinned to UTC; mTimestampFormatRFC3339 keeps the local
        // zone.
        this.mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.mTimestampFormatRFC3339UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Returns null when the event has no attribute map; that null is passed on to the body and
    // header renderers as the context. Otherwise the event's attributes are copied, attributes
    // without consent are removed, and bound parameters are added last, so they are never filtered
    // out.
    private HashMap<String, Object> createEventContext(Event event) {
        if (event.getAttributes() == null) {
            return null;
        }
        HashMap<String, Object> attributes = new HashMap<>();
        setEventContextFromAttributes(event, attributes);
        injectBoundParameters(attributes);
        return attributes;
    }

    // Returns null, and the event is dropped, when the URL is missing or cannot be parsed, when
    // there is no method, or when the method is neither POST nor GET. Headers and body are set
    // before the method checks. The completion listener does nothing with the result.
    private URLDownload createUrlDownload(HttpAnalyticsEvent httpEvent, byte[] httpContent, Map<String, String> headerParams) {
        if (httpEvent.getUrl() == null) {
            return null;
        }

        URL url = URLDownload.getUrlFromString(httpEvent.getUrl());
        if (url == null) {
            return null;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean successful, Exception e) {
            }
        });

        for (String key : headerParams.keySet()) {
            download.setRequestHeader(key, headerParams.get(key));
        }
        download.setBytesToUpload(httpContent);

        String method = httpEvent.getMethod();
        if (method == null) {
            return null;
        }

        URLDownload.RequestMethod urlMethod = getRequestMethod(method);
        if (urlMethod == null) {
            return null;
        }

        download.setRequestMethod(urlMethod);
        // Set after the configured headers.
        download.setRequestHeader("User-Agent", mUserAgent);
        return download;

    }

    // Matching is exact and case-sensitive: "POST" and "GET" map to request methods, while "post"
    // or "PUT" logs an error and returns null.
    public static URLDownload.RequestMethod getRequestMethod(@NonNull String method) {
        final URLDownload.RequestMethod urlMethod;
        switch (method) {
            case "POST":
                urlMethod = URLDownload.RequestMethod.POST;
                break;
            case "GET":
                urlMethod = URLDownload.RequestMethod.GET;
                break;
            default:
                Log.error("Unexpected method: " + method);
                return null;
        }
        return urlMethod;
    }

    private void injectAdvertisingInfo(Event event) {
        // The identifier is skipped when null, but the tracking flag below is always set.
        if (this.mAdvertisingIdentifier != null) {
            event.setAttribute("AdvertisingIdentifier", this.mAdvertisingIdentifier);
        }
        // Tracking is enabled ("1") unless the user has turned on limit ad tracking.
        event.setAttribute("AdvertisingTrackingEnabled", (this.mIsLimitTrackingEnabled ? "0" : "1"));
    }

    private void injectAppInfo(Event event) {
        event.setAttribute("AppName", this.mAppName);
        event.setAttribute("Version", this.mVersionNumber);
        event.setAttribute("BundleID", this.mApplicationId);
        // Reads the system configuration, not the app's resources, and reports only the first
        // locale in the list.
        Configuration config = Resources.getSystem().getConfiguration();
        LocaleListCompat localeList;
        // Locale lists exist from API 24 (N); older versions expose a single locale, wrapped here
        // in a one-entry list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localeList = LocaleListCompat.wrap(config.getLocales());
        } else {
            localeList = LocaleListCompat.create(config.locale);
        }
        event.setAttribute("Locale", localeList.get(0).toString());
        event.setAttribute("Platform", "Android");
    }

    // Does nothing when there is no configuration, no current consent object or no bound
    // parameters. Otherwise each BoundParameter writes into the map given the consent.
    private void injectBoundParameters(HashMap<String, Object> attributes) {
        if (this.mAnalyticsConfiguration == null) {
            return;
        }
        PrivacyPolicyConsentInterface consent = this.mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (consent == null) {
            return;
        }
        BoundParameter[] boundParameters = this.mAnalyticsConfiguration.getBoundParameters();
        if (boundParameters == null) {
            return;
        }
        for (BoundParameter parameter: boundParameters) {
            parameter.injectIntoContext(attributes, consent);
        }
    }

    // The attribute is omitted entirely while no consent object is available.
    private void injectConsent(Event event) {
        PrivacyPolicyConsentInterface consent = this.mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (consent == null) {
            return;
        }
        event.setAttribute("PrivacyPolicyConsentString", consent.getAnalyticsPrivacyPolicyConsentString());
    }

    private void injectDeviceInfo(Event event) {
        event.setAttribute("Device", this.mDeviceType);
        event.setAttribute("DeviceModel", Build.MANUFACTURER + ' ' + Build.MODEL);
    }

    private void injectExternalAttributes(Event event) {
        if (this.mExternalAttributes != null) {
            for (Map.Entry<String, Object> attribute : this.mExternalAttributes.entrySet()) {
                event.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
    }

    // Order matters for orientation: injectOrientation skips when an Orientation attribute already
    // exists. A caller-set or global Orientation is therefore kept, because global attributes are
    // injected first.
    private void injectExtraAttributes(Event event) {
        injectAdvertisingInfo(event);
        injectGlobalAttributes(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
        injectSignedInStatus(event);
        injectExternalAttributes(event);
        injectAppInfo(event);
        injectDeviceInfo(event);
        injectConsent(event);
    }

    private void injectGlobalAttributes(Event event) {
        if (this.mGlobalAttributes == null) {
            return;
        }

        // A JSONException stops the loop, so keys after the failing one are not injected.
        Iterator<String> attributes = this.mGlobalAttributes.keys();
        while (attributes.hasNext()) {
            String key = attributes.next();

            Object value;
            try {
                value = this.mGlobalAttributes.get(key);
            } catch (JSONException e) {
                Log.error(e);
                break;
            }

            event.setAttribute(key, value);
        }
    }

    private void injectOrientation(Event event) {
        if (this.mDisplay == null) {
            return;
        }

        // Keeps an Orientation the event already has; the display-derived value is only a
        // fallback.
        if (event.getAttributes() != null && event.getAttributes().indexOfKey("Orientation") >= 0) {
            return;
        }

        event.setAttribute("Orientation", AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils
                .getOrientationFromResolution(this.mDisplay)));
    }

    private void injectSignedInStatus(Event event) {
        event.setAttribute("UserIsSignedIn", this.mIsSignedIn);
    }

    private void injectSystemInfo(Event event) {
        event.setAttribute("OSVersion", Build.VERSION.RELEASE);
        event.setAttribute("IsAndroid", Boolean.TRUE);

        if (mFirebaseInstanceId != null) {
            event.setAttribute("FirebaseInstanceId", mFirebaseInstanceId);
        }
    }

    private void injectTimestamp(Event event) {
        // A single Date feeds all three formats so they describe the same instant.
        final Date now = new Date();
        event.setAttribute("Timestamp", this.mTimestampFormatDefault.format(now));
        event.setAttribute("TimestampUTC", this.mTimestampFormatRFC3339UTC.format(now));
        event.setAttribute("TimestampLocalTZ", this.mTimestampFormatRFC3339.format(now));
    }

    // Returns without sending when there is no configuration or when a required consent key has
    // not been granted.
    private void processAndSendHttpEvent(HttpAnalyticsEvent httpEvent, Event event) {
        if (this.mAnalyticsConfiguration == null) {
            return;
        }

        PrivacyPolicyConsentInterface consent = this.mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        String requiredConsent = httpEvent.getRequiredPrivacyPolicyConsentKey();
        // Events with no required key always pass. With a key, both a consent object and consent
        // for that key are needed. The first clause catches a null consent, so the second never
        // calls a method on null.
        if ((requiredConsent != null && consent == null) ||
                (requiredConsent != null && !consent.hasPrivacyConsentForKey(requiredConsent))) {
            return;
        }

        // Built separately for each HttpAnalyticsEvent, so each request gets its own context.
        HashMap<String, Object> attributes = createEventContext(event);
        byte[] httpContent = HttpEventBodyRenderer.renderEventBody(httpEvent, attributes);

        HashMap<String, String> headerParams = new HashMap<>();
        // Header values are templates rendered with the same context; a header whose rendering
        // gives null is left out.
        if (httpEvent.getHeaders() != null && httpEvent.getHeaders().size() > 0) {
            for (String key : httpEvent.getHeaders().keySet()) {
                String template = httpEvent.getHeaders().get(key);
                String newValue = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(template, attributes, false);
                if (newValue != null) {
                    headerParams.put(key, newValue);
                }
            }
        }

        URLDownload download = createUrlDownload(httpEvent, httpContent, headerParams);

        // A null download means the URL or method was unusable; nothing is queued.
        if (download != null) {
            this.mDownloadQueue.queueDownload(download);
        }
    }

    // For each consent key the user has not granted, removes every attribute the configuration
    // lists under that key. With no configuration or no consent object nothing is removed.
    private void removeAttributesWithoutConsent(HashMap<String, Object> attributes) {
        if (this.mAnalyticsConfiguration == null) {
            return;
        }

        PrivacyPolicyConsentInterface consent = this.mPrivacyPolicyConsentProvider.privacyPolicyConsent();
        if (consent == null) {
            return;
        }
        for (String consentKey : this.mAnalyticsConfiguration.getConsentKeys()) {
            if (!consent.hasPrivacyConsentForKey(consentKey)) {
                for (String attribute : this.mAnalyticsConfiguration.attributesForConsentKey(consentKey)) {
                    attributes.remove(attribute);
                }
            }
        }
    }

    // Copies every event attribute into values, then removes the unconsented ones from the copy
    // only; the event itself keeps them.
    private void setEventContextFromAttributes(Event event, HashMap<String, Object> values) {
        if (event.getAttributes() == null) {
            return;
        }

        SimpleArrayMap<String, Object> eventAttributes = event.getAttributes();

        for (int i = 0; i < eventAttributes.size(); ++i) {
            values.put(eventAttributes.keyAt(i), eventAttributes.valueAt(i));

        }

        removeAttributesWithoutConsent(values);
    }

    @Override
    public void addExternalAttributes(Map<String, Object> attributes) {
        if (this.mExternalAttributes != null) {
            this.mExternalAttributes.putAll(attributes);
        } else {
            this.mExternalAttributes = new HashMap<>(attributes);
        }
    }

    @Override
    public Map<String, Object> analyticsContext() {
        Event event = Event.create("");
        injectExtraAttributes(event);
        final HashMap<String, Object> out = new HashMap<>();

        SimpleArrayMap<String, Object> eventAttributes = event.getAttributes();
        if (eventAttributes == null) {
            return out;
        }

        for (int i = 0; i < eventAttributes.size(); ++i) {
            out.put(eventAttributes.keyAt(i), eventAttributes.valueAt(i));

        }
        removeAttributesWithoutConsent(out);
        injectBoundParameters(out);
        return out;
    }

    @Override
    public void endSession() {
        Event event = Event.create("Did end session");
        onEvent(event);
    }

    public @Nullable JSONObject getGlobalAttributes() {
        return this.mGlobalAttributes;
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Context context) {
        // The display is kept for injectOrientation; without a window service, events carry no
        // Orientation.
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (window != null) {
            this.mDisplay = window.getDefaultDisplay();
        }

        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                this.mVersionNumber = packageInfo.versionName;
                ApplicationInfo info = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (info != null) {
                    this.mAppName = pm.getApplicationLabel(info).toString();
                }
            }

            // Inside the try, so a NameNotFoundException from the lookups above leaves the
            // application id as "unknown" too.
            this.mApplicationId = context.getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("unable to get app info for analytics");
        }

        // Replaces the "Android" default with a value from a string resource.
        this.mDeviceType = context.getString(R.string.richie_http_event_device_type);
    }

    @Override
    public void onEvent(Event event) {
        if (this.mAnalyticsConfiguration == null || this.mAnalyticsConfiguration.getEvents() == null) {
            return;
        }

        Log.verbose("Logging event: " + event.getName());
        // Attributes are added to the caller's event before checking whether any request is
        // configured for its name, so the passed Event changes even when nothing is sent.
        injectExtraAttributes(event);

        if (!this.mAnalyticsConfiguration.getEvents().containsKey(event.getName())) {
            return;
        }

        // One event name can map to several HTTP requests; each is checked for consent and sent
        // separately.
        HttpAnalyticsEvent[] httpEvents = this.mAnalyticsConfiguration.getEvents().get(event.getName());
        if (httpEvents == null) {
            return;
        }

        for (HttpAnalyticsEvent httpEvent : httpEvents) {
            processAndSendHttpEvent(httpEvent, event);
        }
    }

    @Override
    public void removeExternalAttribute(String key) {
        if (this.mExternalAttributes != null) {
            this.mExternalAttributes.remove(key);
        }
    }

    @Override
    public void resumeSession() {
        Event event = Event.create("Did resume session");
        onEvent(event);
    }

    @Override
    public void setGlobalAttributes(@Nullable JSONObject globalAttributes) {
        // Renames "Publisher.ExternalUserId" to "PublisherExternalUserId".
        if (globalAttributes != null) {
            if (globalAttributes.has("Publisher.ExternalUserId")) {
                try {
                    globalAttributes.put("PublisherExternalUserId", globalAttributes.get("Publisher.ExternalUserId"));
                } catch (JSONException e) {
                    Log.error(e);
                    return;
                }
                globalAttributes.remove("Publisher.ExternalUserId");
            }
        }

        this.mGlobalAttributes = globalAttributes;
    }

    @Override
    public void setSignedIn(boolean signedIn) {
        // Read by injectSignedInStatus, so it affects only events sent after this call.
        this.mIsSignedIn = signedIn;
    }

    @Override
    public void startSession() {
        // Sent only if the configuration maps "Did start session".
        Event event = Event.create("Did start session");
        onEvent(event);
    }
}
