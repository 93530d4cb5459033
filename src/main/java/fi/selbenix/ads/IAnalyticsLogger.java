/*
 * A single method taking an Event; storing and uploading it is left to implementations.
 */
package fi.selbenix.ads;

/**
 * Takes analytics events for upload.
 */
public interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
