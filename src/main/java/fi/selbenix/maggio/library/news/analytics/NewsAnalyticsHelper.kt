/*
 * Builds analytics events for news articles. An article is flattened by serializing it to JSON
 * with Gson, reading the JSON back into a map with Jackson, removing bulky keys, and prefixing the
 * rest with "article."; its analytics_data JSON is parsed separately under
 * "article.analytics_data.". articleEventWithName sets the fixed gesture, navigation, section and
 * paymeter attributes, and libraryEventWithArticleParameters then appends the flattened article.
 * Parse failures give null or an empty map instead of throwing.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource
import java.util.Locale

const val ATTRIBUTE_SECTION = "Section"
const val ATTRIBUTE_PAYMETER_REMAINING_COUNT = "PaymeterRemainingCount"
const val ATTRIBUTE_PAYMETER_COSUMED_COUNT = "PaymeterConsumedCount"
const val ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD = "FreeArticlesForPeriod"
const val ATTRIBUTE_PAYMETER_CONSUMED = "PaymeterConsumed"
const val ATTRIBUTE_GESTURE = "Gesture"
const val ATTRIBUTE_NAVIGATION_SOURCE = "NavigationSource"
const val ATTRIBUTE_PAYMETER_OVERLAY = "PaymeterOverlay"

const val EVENT_ARTICLE_PAGE_VIEW = "Article: page view"
const val EVENT_ARTICLE_CLOSED = "Article: closed"
const val EVENT_PAYMETER_OVERLAY_DISPLAY = "Paymeter overlay: Display"
const val EVENT_ARTICLE_PHOTOGALLERY_OPEN = "Article: Open slideshow"
const val EVENT_ARTICLE_PHOTOGALLERY_CLOSE = "Article: Close slideshow"
const val EVENT_ARTICLE_PHOTOGALLERY_VIEW = "Article: Slide view"

/**
 * Any exception from parsing, such as malformed JSON or JSON that is not an object, yields null.
 */
public fun analyticsDataFromArticle(article: NewsArticle): HashMap<*, *>? {
    val mapper = ObjectMapper()
    try {
        return mapper.readValue(article.analyticsData, HashMap::class.java)
    } catch (e: Exception) { }

    return null
}

/**
 * For example, analyticsData of {"author":"A"} yields the entry "article.analytics_data.author" =
 * "A", while a serialized field "k" becomes "article.k". Entries with null values are dropped.
 */
public fun analyticsParametersFromArticle(article: NewsArticle): Map<String, Any> {
    val gson = Gson()
    val jsonString = gson.toJson(article) ?: return HashMap()

    val mapper = ObjectMapper()
    var articleMap: HashMap<*, *>? = null

    try {
        articleMap = mapper.readValue(jsonString, HashMap::class.java)
    } catch (e: Exception) { }

    // Even if the serialized article can't be read back, the analytics_data entries are still
    // returned.
    if (articleMap == null) {
        articleMap = HashMap<String, Any>()
    }

    // The raw analytics_data string is removed because it is added back below in parsed form; the
    // HTML document, photos and assets are removed too.
    listOf("analytics_data", "content_html_document", "photos", "assets").forEach {
        articleMap.remove(it)
    }

    val contentMap = HashMap<String, Any>()
    var analyticsData: HashMap<*, *>? = null

    article.analyticsData?.let {
        // Like the other parsers, malformed analytics JSON is skipped and leaves analyticsData null.
        try {
            analyticsData = mapper.readValue(it, HashMap::class.java)
        } catch (e: Exception) { }
    }

    analyticsData?.forEach {
        // Entries whose keys are not strings are skipped.
        if (it.key is String) {
            it.value?.let { value ->
                contentMap["article.analytics_data." + (it.key as String)] = value
            }
        }
    }

    // Only top-level keys are prefixed; nested maps and lists from Jackson are kept as single
    // values.
    articleMap.forEach {
        if (it.key is String) {
            it.value?.let { value ->
                contentMap["article." + (it.key as String)] = value
            }
        }
    }

    return contentMap
}

/**
 * Returns null when there is no configuration or its analyticsData can't be parsed.
 */
public fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*, *>? {
    var result: HashMap<*, *>? = null

    configuration?.let {
        val mapper = ObjectMapper()
        try {
            result = mapper.readValue(it.analyticsData, HashMap::class.java)
        } catch (e: Exception) { }
    }

    return result;
}

public fun articleEventWithName(eventName: String,
                                article: NewsArticle,
                                navigationSource: PageViewEventNavigationSource,
                                gesture: Gesture,
                                section: String,
                                paymeterRemainingCount: Int,
                                paymeterConsumedCount: Int,
                                freeArticlesForPeriod: Int,
                                paymeterConsumed: Boolean): Event {
    // Locale.US keeps the lowercased navigation source the same on every device locale, including
    // locales such as Turkish that case the letter i differently.
    var event = Event.create(eventName)
        .withAttribute(ATTRIBUTE_GESTURE, gesture.getValue())
        .withAttribute(ATTRIBUTE_NAVIGATION_SOURCE, navigationSource.toString().lowercase(Locale.US))
        .withAttribute(ATTRIBUTE_SECTION, section)
        .withAttribute(ATTRIBUTE_PAYMETER_REMAINING_COUNT, paymeterRemainingCount)
        .withAttribute(ATTRIBUTE_PAYMETER_COSUMED_COUNT, paymeterConsumedCount)
        .withAttribute(ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD, freeArticlesForPeriod)
        .withAttribute(ATTRIBUTE_PAYMETER_CONSUMED, paymeterConsumed)

    // Every article key starts with "article.", so none of them can share a name with the fixed
    // attributes above.
    return libraryEventWithArticleParameters(event, article)
}

public fun libraryEventWithArticleParameters(sourceEvent: Event, article: NewsArticle): Event {
    // The event is reassigned with the result of each withAttribute call, so the returned value
    // carries every attribute.
    var event = sourceEvent
    analyticsParametersFromArticle(article).forEach {
        event = event.withAttribute(it.key, it.value)
    }

    return event
}

public fun onArticlesViewClosed(article: NewsArticle,
                                navigationSource: PageViewEventNavigationSource,
                                gesture: Gesture,
                                section: String,
                                paymeterRemainingCount: Int,
                                paymeterConsumedCount: Int,
                                freeArticlesForPeriod: Int,
                                paymeterConsumed: Boolean
) {
    val event = articleEventWithName(EVENT_ARTICLE_CLOSED,
        article,
        navigationSource,
        gesture,
        section,
        paymeterRemainingCount,
        paymeterConsumedCount,
        freeArticlesForPeriod,
        paymeterConsumed)

    LibraryAnalytics.write(event)
}
