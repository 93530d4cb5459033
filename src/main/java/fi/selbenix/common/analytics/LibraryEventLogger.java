/*
 * Once onCreate has given it a context, it receives events, session start, resume and end, the
 * signed-in state and attribute changes.
 */
package fi.selbenix.common.analytics;

import android.content.Context;

import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Map;

/**
 * Receives the app's analytics events and session changes.
 */
public interface LibraryEventLogger {
    void onCreate(Context context);

    void onEvent(Event event);

    void startSession();

    void resumeSession();

    void endSession();

    void setSignedIn(boolean signedIn);

    /**
     * Attributes are added as a map but removed one key at a time.
     */
    void addExternalAttributes(Map<String, Object> attributes);

    void removeExternalAttribute(String key);

    void setGlobalAttributes(@Nullable JSONObject globalAttributes);
}
