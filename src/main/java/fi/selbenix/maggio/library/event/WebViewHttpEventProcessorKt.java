/*
 * Holds one public string constant, a dotted base name, and declares nothing else.
 */
package fi.selbenix.maggio.library.event;

public final class WebViewHttpEventProcessorKt {
    public static final String TRIGGER_ANALYTICS_EVENT_BASE_NAME = "richie.triggerAnalyticsEvent";
}
