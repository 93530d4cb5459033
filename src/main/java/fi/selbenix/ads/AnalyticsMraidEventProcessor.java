/*
 * Turns ad notification JSON into analytics events and hands them to an IAnalyticsLogger.
 * processAnalyticsEvent drops any notification without an adIdentifier, then picks the event name
 * from notificationType. Custom script events take their name path from the payload, open-URL
 * notifications become click, and any other type is used as the name itself. createEventInfo
 * builds the object that Event.createEventWithCurrentTimestamp wraps, and any parsing failure is
 * logged and the notification is dropped.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mRaid analytics event processor.
 * Creates the {@link Event} and passes it forward to be uploaded.
 */

public class AnalyticsMraidEventProcessor {

    public static final String AD_IDENTIFIER_KEY = "adIdentifier";
    public static final String PARAMETERS_KEY = "parameters";
    public static final String NAME_KEY = "name";

    public final IAnalyticsLogger mAnalyticsUploader;

    public AnalyticsMraidEventProcessor(@NonNull IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * Copies only adIdentifier, duration and url into parameters and ignores every other
     * notification key; the parameters key is left out when none of the three is present.
     */
    private JSONObject createEventInfo(@NonNull final JSONObject notificationJson, @NonNull final JSONArray nameArray) throws JSONException {
        final JSONObject eventInfo = new JSONObject();
        eventInfo.put(NAME_KEY, nameArray);

        // Finally add event parameters
        final JSONObject parametersJSON = new JSONObject();

        if (notificationJson.has(AD_IDENTIFIER_KEY)) {
            parametersJSON.put(AD_IDENTIFIER_KEY, notificationJson.getString(AD_IDENTIFIER_KEY));
        }

        // Key: duration
        if (notificationJson.has("duration")) {
            parametersJSON.put("duration", notificationJson.getDouble("duration"));
        }

        // Key: url
        if (notificationJson.has("url")) {
            parametersJSON.put("url", notificationJson.getString("url"));
        }

        if (parametersJSON.length() > 0) {
            eventInfo.put(PARAMETERS_KEY, parametersJSON);
        }

        return eventInfo;
    }

    private void processAnalyticsNotification(@NonNull final JSONObject notificationJson, @NonNull final String analyticsEvent) {
        try {
            final JSONArray nameArray = new JSONArray();
            // The name is a one-element array; for example, a notification of type impression is
            // named ["impression"].
            nameArray.put(analyticsEvent);

            final JSONObject jsonObject = createEventInfo(notificationJson, nameArray);

            final Event eventModel = Event.createEventWithCurrentTimestamp(jsonObject);

            // Queue the Event for upload.
            mAnalyticsUploader.addAnalyticsEvent(eventModel);
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void processCustomAnalyticsNotification(@NonNull final JSONObject notificationJson) {
        try {
            // A notification without a payload is dropped silently; a payload lacking
            // event_name_path throws, and the catch below logs it.
            if (notificationJson.has("payload")) {
                // Step 1: Get the event name path from the payload
                // Key: payload.event_name_path
                final JSONObject payloadJSON = notificationJson.getJSONObject("payload");
                final JSONArray eventNamePathJSON = payloadJSON.getJSONArray("event_name_path");

                // Step 2: Build the event name with "script" as its first part,
                // so all custom events are namespaced with "script".

                final JSONArray nameArray = new JSONArray();

                // Index 0 is set first and the loop appends after it, so a path ["video","play"]
                // yields ["script","video","play"].
                nameArray.put(0, "script");
                for (int i = 0; i < eventNamePathJSON.length(); i += 1) {
                    nameArray.put(eventNamePathJSON.get(i));
                }

                final JSONObject jsonObject = createEventInfo(notificationJson, nameArray);

                final Event eventModel = Event.createEventWithCurrentTimestamp(jsonObject);

                // Queue the Event for upload.
                mAnalyticsUploader.addAnalyticsEvent(eventModel);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    public void processAnalyticsEvent(@NonNull final JSONObject notificationJSON) {

        if (!notificationJSON.has(AD_IDENTIFIER_KEY)) {
            // We need to have an adIdentifier, otherwise ignore this event.
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            // getString throws when notificationType is missing, and the catch below logs it.
            String notificationType = notificationJSON.getString("notificationType");

            Log.debug("Received notification of type: " + notificationType);

            // Choose the event name by notification type
            switch (notificationType) {
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(notificationJSON);
                    break;
                case "fi.selbenix.openUrlNotification": // Click event
                    processAnalyticsNotification(notificationJSON, "click");
                    break;
                default:
                    processAnalyticsNotification(notificationJSON, notificationType);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }
}
