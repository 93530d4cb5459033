/*
 * Turns calls that arrive from a web view into analytics events. processEvent accepts only
 * "richie.triggerAnalyticsEvent". It parses the parameter string as JSON, builds an Event from the
 * payload's name and params, and adds article parameters when an article is supplied before
 * writing it. A null name, any other name, or data of the wrong shape produces no event; bad data
 * is only logged.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

internal class WebViewHttpEventProcessor {
    /**
     * A null parameter string gives no event and no log line.
     */
    private fun eventFromParameters(parameters: String?): Event? {
        if (parameters == null) {
            return null
        }

        val objectMapper = ObjectMapper()
        // Expected shape: {"payload": {"name": "Opened", "params": {"k": 1}}}. That gives the
        // event "Opened" with attribute k = 1. Malformed JSON is logged and ignored.
        val parametersMap: HashMap<*, *> = try {
            objectMapper.readValue(
                parameters,
                HashMap::class.java
            )
        } catch (e: Exception) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }
        // The top-level object must hold a "payload" key, otherwise the call is logged and
        // dropped.
        if (parametersMap.containsKey("payload") == false) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }

        // The types are checked before casting: a payload, name or params of the wrong
        // type is logged and ignored.
        val payload = parametersMap["payload"] as? Map<*, *>
        if (payload != null && payload.containsKey("name") && payload.containsKey("params") &&
            payload["name"] is String && payload["params"] is Map<*, *>
        ) {
            val eventName = payload["name"] as String
            val attributes = payload["params"] as Map<*, *>

            var event = Event.create(eventName)
            // Only string keys become attributes. Values such as numbers, strings or nested maps
            // are passed through unchanged.
            for (entry in attributes) {
                val key = entry.key
                val value = entry.value
                if (key is String) {
                    event = event.withAttribute(key, value)
                }
            }
            return event
        }
        Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
        return null
    }

    private fun shouldInterceptEvent(eventName: String): Boolean {
        return eventName == "richie.triggerAnalyticsEvent"
    }

    private fun triggerAnalyticsEvent(event: Event) {
        LibraryAnalytics.write(event)
    }

    /**
     * newsArticle defaults to null, so callers without an article get the bare event.
     */
    fun processEvent(eventName: String?, parameters: String?, newsArticle: NewsArticle? = null) {
        if (eventName == null) {
            return
        }

        // The when below matches the same name this filter accepts, so supporting another name
        // means changing both.
        if (shouldInterceptEvent(eventName) == false) {
            return
        }

        when (eventName) {
            "richie.triggerAnalyticsEvent" -> {
                val event = eventFromParameters(
                    parameters
                )
                if (event != null) {
                    // Article parameters are merged only when an article was passed.
                    val eventWithAttributes = if (newsArticle != null) {
                        libraryEventWithArticleParameters(event, newsArticle)
                    } else {
                        event
                    }
                    triggerAnalyticsEvent(eventWithAttributes)
                }
            }
            else -> {
                Log.info("Function not supported: $eventName")
            }
        }
    }
}
