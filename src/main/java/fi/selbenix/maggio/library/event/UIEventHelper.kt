/*
 * Builds analytics events for UI actions and passes each one to LibraryAnalytics.write. Event
 * names and attribute keys come from the constants here, and events about an article are enriched
 * through libraryEventWithArticleParameters. withAttribute returns an event that the helpers
 * reassign, so attributes accumulate by chaining. A first-launch event is sent once per
 * preferences store, tracked by a stored flag.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

internal const val SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article"
internal const val SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped"
internal const val SHARE_SHEET_OPEN_EVENT = "Share sheet: open"
internal const val SECTION_MENU_OPEN = "Section menu: open"
internal const val SECTION_FRONT_OPEN_EVENT = "Section front: open"
internal const val DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab"
internal const val ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened"

internal const val ATTRIBUTE_SHARING_SERVICE = "SharingService"
internal const val ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier"
internal const val ATTRIBUTE_GESTURE = "Gesture"
internal const val ATTRIBUTE_SECTION = "Section"

internal fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    // The presence of the key marks a past launch, whatever its value. Once the key is stored, the
    // event is not sent again.
    if (!sharedPreferences.contains("First launch")) {
        val firstLaunchEvent = Event.create("First launch")
        LibraryAnalytics.write(firstLaunchEvent)

        // The Kotlin apply fills the editor. The trailing Editor.apply() then saves it
        // asynchronously, after the event is already written.
        sharedPreferences.edit().apply {
            putBoolean("First launch", true)
        }.apply()
    }
}

internal fun onShareSheetOpen(article: NewsArticle) {
    var eventToLog = libraryEventWithArticleParameters(Event.create(SHARE_SHEET_OPEN_EVENT), article)
    LibraryAnalytics.write(eventToLog)
}

internal fun onArticleShared(sharingService: String, article: NewsArticle?) {
    // The sharing service is always set. Article parameters are added only when an article is
    // given.
    var eventToLog = Event.create(SHARE_SHEET_SHARE_ARTICLE_EVENT).withAttribute(
        ATTRIBUTE_SHARING_SERVICE, sharingService
    )

    if (article != null) {
        eventToLog = libraryEventWithArticleParameters(eventToLog, article)
    }
    LibraryAnalytics.write(eventToLog)
}

internal fun onSettingsExternalLinkTapped(url: String) {
    val eventToLog =
        Event.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT).withAttribute("URL", url)
    LibraryAnalytics.write(eventToLog)
}

internal fun onSectionMenuOpen() {
    val eventToLog = Event.create(SECTION_MENU_OPEN)
    LibraryAnalytics.write(eventToLog)
}

internal fun onSectionFrontOpen(gesture: Gesture, tabIdentifier: String, sectionName: String, analyticsData: String?) {
    // The gesture is recorded by its value field, not by the enum name.
    var eventToLog = Event.create(SECTION_FRONT_OPEN_EVENT)
            .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
            .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
            .withAttribute(ATTRIBUTE_SECTION, sectionName)

    // analyticsData must be a JSON object, and each top-level key gets a prefix. For example
    // {"id": 7} adds "section.analytics_data.id" = 7. Malformed JSON makes readValue throw before
    // write, so no event is sent.
    if (analyticsData != null) {
        val objectMapper = ObjectMapper()
        val parsedAnalyticsData = objectMapper.readValue(
            analyticsData,
            HashMap::class.java
        )
        // readValue returns null for the JSON text null, which adds no attributes.
        if (parsedAnalyticsData != null) {
            for (entry in parsedAnalyticsData) {
                val key = entry.key
                val value = entry.value
                // Keys that are not strings are skipped; values are passed on as Jackson parsed
                // them.
                if (key is String) {
                    val adjustedKey = "section.analytics_data.$key"
                    eventToLog = eventToLog.withAttribute(adjustedKey, value)
                }
            }
        }
    }

    LibraryAnalytics.write(eventToLog)
}

internal fun onDidNavigateToAppTab(tabIdentifier: String) {
    val eventToLog = Event.create(DID_NAVIGATE_TO_APP_TAB)
            .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
    LibraryAnalytics.write(eventToLog)
}

internal fun onLinkClickedFromArticle(url: String, article: NewsArticle)  {
    // The URL is attached first, then the article parameters are merged in.
    val eventToLog = Event.create(ARTICLE_EXTERNAL_LINK_OPENED).withAttribute("URL", url)
    val updatedEvent = libraryEventWithArticleParameters(eventToLog, article)
    LibraryAnalytics.write(updatedEvent)
}
