/*
 * Tests how privacy consent shapes HTTP analytics requests for event "E". send() starts a fresh
 * local server that records each POST body by path, and parses a Gson configuration with two
 * requests. The open request's body template holds the advertising id, a "tracking" parameter
 * bound to the "analytics" consent, and the tracking-enabled flag. The second request, and the
 * advertising id attribute, both require consent key "ads". Each test consents to exactly one key
 * and checks what reaches the server.
 */
package fi.selbenix.common.analytics.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

/** The consent gate of the HTTP analytics: required consent keys, consent-bound attributes and parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpEventLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keyed by request path; written on the server thread, read on the test thread.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private LocalHttpServer server;

    @After
    public void tearDown() {
        server.close();
    }

    /** Sends event "E" with the given keys consented (by default, before any choice). */
    private void send(List<String> consented) throws IOException {
        // A new server per call, so each test calls send() once, before tearDown closes it.
        server = new LocalHttpServer();
        for (String path : new String[]{"/open", "/gated"}) {
            // Each iteration captures its own path, so each handler stores the body under its own
            // key.
            server.on(path, exchange -> {
                bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                LocalHttpServer.respond(exchange, 200, "");
            });
        }
        // In the body template, {{#AdvertisingIdentifier}} renders the quoted id when the
        // attribute is present and {{^AdvertisingIdentifier}} renders null otherwise, so "ad" is a
        // string or JSON null.
        String config = "{\"events\": {\"E\": ["
                + "{\"method\": \"POST\", \"url\": \"" + server.url("/open") + "\","
                + " \"body_json\": \"{\\\"ad\\\": {{#AdvertisingIdentifier}}\\\"{{AdvertisingIdentifier}}\\\"{{/AdvertisingIdentifier}}"
                + "{{^AdvertisingIdentifier}}null{{/AdvertisingIdentifier}}, \\\"tracking\\\": {{tracking}},"
                + " \\\"trackingEnabled\\\": \\\"{{AdvertisingTrackingEnabled}}\\\" }\"},"
                + "{\"method\": \"POST\", \"url\": \"" + server.url("/gated") + "\", \"required_privacy_policy_consent_key\": \"ads\", \"body\": \"x\"}]},"
                + "\"attributes_requiring_privacy_policy_consent_keys\": [{\"required_privacy_policy_consent_key\": \"ads\", \"attributes\": [\"AdvertisingIdentifier\"]}],"
                + "\"bound_parameters\": [{\"type\": \"consent\", \"parameter\": \"tracking\", \"value\": {\"consent_key\": \"analytics\","
                + " \"if_consent_given\": \"on\", \"if_consent_not_given\": \"off\"}}]}";
        HttpAnalyticsConfiguration configuration = new GsonBuilder()
                .registerTypeAdapter(BoundParameter.class, new BoundParameterParser()).create()
                .fromJson(config, HttpAnalyticsConfiguration.class);
        // Consent whose given keys are exactly the list passed to send().
        PrivacyPolicyConsent consent = new PrivacyPolicyConsent(context.getSharedPreferences("consent", 0), 1, consented, false);
        // "ad-1" is the advertising id that the "ads"-gated attribute exposes.
        HttpEventLogger logger = new HttpEventLogger(configuration, "ad-1", false,
                new URLDownloadQueue("analytics", context), "agent", () -> consent, null);
        logger.onCreate(context);
        logger.onEvent(Event.create("E"));
    }

    @Test
    public void withoutAdsConsentTheGatedEventAndTheAdIdStayOut() throws Exception {
        send(List.of("analytics"));
        MainLooper.runUntil(() -> bodies.containsKey("/open"), 20000);
        JSONObject body = new JSONObject(bodies.get("/open"));
        // Only "analytics" is consented, so the advertising id attribute is dropped and the
        // inverted section renders null.
        assertTrue(body.isNull("ad"));
        // Consent key "analytics" is given, so the bound parameter takes its if_consent_given
        // value.
        assertEquals("on", body.getString("tracking"));
        // The gated request would be sent asynchronously, so half a second passes before its
        // absence is checked.
        Thread.sleep(500);
        assertFalse(bodies.containsKey("/gated"));
    }

    @Test
    public void withAdsConsentBothAreSent() throws Exception {
        send(List.of("ads"));
        MainLooper.runUntil(() -> bodies.containsKey("/open") && bodies.containsKey("/gated"), 20000);
        JSONObject body = new JSONObject(bodies.get("/open"));
        // With "ads" given, the id passed to the logger appears in the body.
        assertEquals("ad-1", body.getString("ad"));
        // "analytics" is not among the given keys, so "tracking" takes its if_consent_not_given
        // value.
        assertEquals("off", body.getString("tracking"));
        // The user has not turned on limit ad tracking.
        assertEquals("1", body.getString("trackingEnabled"));
    }
}
