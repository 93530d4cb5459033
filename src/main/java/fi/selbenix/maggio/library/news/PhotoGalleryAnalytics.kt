/*
 * Builds analytics events for the article photo gallery and writes them through LibraryAnalytics.
 * Each gallery action (open, close, slide view) calls sendGalleryEvent with its own event name.
 * That function adds the navigation source, the gesture, each article attribute and then the photo
 * attributes from addPhotoAttributes. The photo's analytics data string is flattened into
 * attributes prefixed with "photo.analytics_data.".
 */
package fi.selbenix.maggio.library.news

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * Each withAttribute result is reassigned to the local event, and the last one is returned, so
 * callers must use the return value.
 */
internal fun addPhotoAttributes(event: Event, photo: NewsPhoto): Event {
    var event = event
    event = event.withAttribute("photo.remote_url", photo.url)
    event = event.withAttribute("photo.caption", photo.caption)
    event = event.withAttribute("photo.local_name", photo.localName)
    event = event.withAttribute("photo.publisher_remote_url", photo.publisherUrl)
    // The boolean is sent as the string "1" or "0" instead of true/false.
    event = event.withAttribute("photo.required_by_html", if (photo.requiredByHtml) "1" else "0")
    val analyticsData = photo.analyticsData
    if (analyticsData != null) {
        val jsonParser = ObjectMapper()
        // The analytics data is parsed as a JSON object; data that is not a JSON object adds
        // no analytics attributes.
        val jsonMap = try {
            jsonParser.readValue(analyticsData, HashMap::class.java)
        } catch (e: IOException) {
            null
        }
        if (jsonMap != null) {
            for ((name, value) in jsonMap) {
                // Only string keys become attributes. For example, analytics data {"id": 5} adds
                // "photo.analytics_data.id" with the value 5.
                if (name is String) {
                    event = event.withAttribute("photo.analytics_data.$name", value)
                }
            }
        }
    }
    return event
}

internal fun sendGalleryEvent(
    eventName: String,
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, *>,
    photo: NewsPhoto
) {
    var event = Event.create(eventName)
        .withAttribute("NavigationSource", navigationSource)
        .withAttribute("Gesture", gesture)
    // Article attributes are added after NavigationSource and Gesture, and the photo attributes
    // come last.
    for ((name, value) in articleAttributes) {
        event = event.withAttribute(name, value)
    }
    event = addPhotoAttributes(event, photo)
    LibraryAnalytics.write(event)
}

// region PhotoGalleryEvent

internal fun onGalleryOpen(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, *>,
    photo: NewsPhoto
) {
    sendGalleryEvent(
        "Article: Open slideshow",
        navigationSource,
        gesture,
        articleAttributes,
        photo
    )
}

internal fun onGalleryClose(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, *>,
    photo: NewsPhoto
) {
    sendGalleryEvent(
        "Article: Close slideshow",
        navigationSource,
        gesture,
        articleAttributes,
        photo
    )
}

internal fun onGalleryPhotoView(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, *>,
    photo: NewsPhoto
) {
    sendGalleryEvent(
        "Article: Slide view",
        navigationSource,
        gesture,
        articleAttributes,
        photo
    )
}

// endregion
