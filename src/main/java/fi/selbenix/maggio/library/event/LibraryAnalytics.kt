/*
 * Fans analytics calls out to a list of event loggers, after first updating session or event ids
 * through the coordinators handed to configure. configure must run once before use; a second call
 * is logged as an error and ignored. Calls made before configure only log warnings and skip both
 * the coordinators and the loggers. Events given to write are decorated before any logger receives
 * them.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.editions.internal.event.EventWriter
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator

import org.json.JSONObject

object LibraryAnalytics : EventWriter {

    /**
     * Non-null doubles as the configured flag, which is why configure assigns it last.
     */
    internal var eventLoggers: List<LibraryEventLogger>? = null
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var eventIdDecorator: EventIdDecorator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null

    internal const val EXTRA_GLOBAL_ATTRIBUTES = "global_attributes"

    fun isEventLoggingConfigured() = eventLoggers != null

    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        eventIdDecorator: EventIdDecorator,
        screenIdCoordinator: ScreenIdCoordinator
    ) {
        // Keeps the first configuration; the new arguments are discarded.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }

        LibraryAnalytics.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        LibraryAnalytics.eventIdDecorator = eventIdDecorator
        LibraryAnalytics.screenIdCoordinator = screenIdCoordinator

        eventLoggers = loggers
    }

    private fun mapFunctionToLoggers(block: (LibraryEventLogger) -> Unit) {
        // Each logger is called in list order on the calling thread.
        if (eventLoggers != null) {
            eventLoggers?.forEach { block(it) }
        } else {
            Log.warn("No event loggers have been set!")
        }
    }

    fun setSignedIn(isSignedIn: Boolean) = mapFunctionToLoggers { it.setSignedIn(isSignedIn) }

    fun resumeSession() {
        if (analyticsSessionIdCoordinator != null) {
            // The coordinator runs before any logger resumes the session.
            analyticsSessionIdCoordinator?.onResumeSession()
        } else {
            Log.warn("Use configure before using this class")
        }
        mapFunctionToLoggers { it.resumeSession() }
    }

    fun startSession() {
        if (analyticsSessionIdCoordinator != null) {
            analyticsSessionIdCoordinator?.onStartSession()
        } else {
            Log.warn("Use configure before using this class")
        }
        mapFunctionToLoggers { it.startSession() }
    }

    override fun write(event: Event) {
        if (eventIdDecorator != null) {
            // The same event instance, after decoration, is passed to every logger.
            eventIdDecorator?.decorateEvent(event)
        } else {
            Log.warn("Use configure before using this class")
        }
        mapFunctionToLoggers { it.onEvent(event) }
    }

    fun endSession() = mapFunctionToLoggers { it.endSession() }

    fun addExternalAttributes(attributes: Map<String, Any?>) =
        mapFunctionToLoggers { it.addExternalAttributes(attributes) }

    fun removeExternalAttribute(externalAttribute: String) =
        mapFunctionToLoggers { it.removeExternalAttribute(externalAttribute) }

    /**
     * A null object is forwarded unchanged to each logger.
     */
    fun setExtraGlobalAttributes(globalAttributes: JSONObject?) =
        mapFunctionToLoggers { it.setGlobalAttributes(globalAttributes) }
}
