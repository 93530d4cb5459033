package fi.selbenix.maggio.library.news

import androidx.annotation.WorkerThread
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.lang.reflect.Type

@WorkerThread
internal fun parseString(
    key: String,
    dict: JsonObject,
): String? = parseString(dict[key])

internal fun parseString(element: JsonElement?): String? {
    // Null and non-primitive elements such as objects, arrays and JSON null give null.
    if (!(element != null && element.isJsonPrimitive)) {
        return null
    }
    val primitive = element.asJsonPrimitive
    // Numbers and booleans are not converted to strings; they give null.
    return if (primitive.isString) primitive.asString else null
}

/**
 * Reads a photo of an article in the feed. The remote URL is required; the flags default to false
 * and the other fields to null when missing or not strings. Analytics data given as a JSON object
 * is kept as its JSON text.
 */
class NewsPhotoParser : JsonDeserializer<NewsPhoto> {
    @WorkerThread
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): NewsPhoto {
        if (!json.isJsonObject) {
            throw JsonParseException("News photo is not an object: $json")
        }
        val dict = json.asJsonObject
        val url = parseString("remote_url", dict) ?: throw JsonParseException("News photo without remote_url")
        val analyticsData = dict["analytics_data"]?.let { element ->
            if (element.isJsonObject || element.isJsonArray) element.toString() else parseString(element)
        }
        return NewsPhoto(
            url = url,
            caption = parseString("caption", dict),
            localName = parseString("local_name", dict),
            publisherUrl = parseString("publisher_remote_url", dict),
            requiredByHtml = parseBoolean(dict["required_by_html"]),
            analyticsData = analyticsData,
            canScale = parseBoolean(dict["scale_to_device_dimensions"]),
        )
    }

    private fun parseBoolean(element: JsonElement?): Boolean =
        element != null && element.isJsonPrimitive && element.asJsonPrimitive.isBoolean && element.asBoolean
}
