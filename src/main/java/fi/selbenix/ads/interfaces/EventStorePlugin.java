package fi.selbenix.ads.interfaces;

/**
 * Keeps events of its own until the event store is ready, then moves them into it on consolidation.
 */
public interface EventStorePlugin {
    /**
     * Called once the event store exists; events buffered until then go to it.
     */
    void onAnalyticsLoggerInitCompleted(EventStore eventStore);

    /**
     * Called before the events are uploaded, to move the plugin's events into the event store.
     */
    void onConsolidateEvents(EventStore eventStore);
}
