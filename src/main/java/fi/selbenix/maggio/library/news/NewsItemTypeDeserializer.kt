/*
 * Gson deserializer that picks the concrete NewsItem type from the list_layout_style field: "ad"
 * yields a banner ad, any other value yields an article.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.lang.reflect.Type

class NewsItemTypeDeserializer : JsonDeserializer<NewsItem> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): NewsItem {
        // Non-object input, or an object without the field, fails immediately instead of being
        // parsed.
        if (!json.isJsonObject || json.asJsonObject["list_layout_style"] == null) {
            throw IllegalStateException("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.")
        }

        val listLayoutStyle = json.asJsonObject["list_layout_style"].asString
        return when (listLayoutStyle) {
            "ad" -> {
                context.deserialize(json, NewsBannerAd::class.java)
            }
            else -> {
                // Any unrecognised style falls back to NewsArticle.
                context.deserialize(json, NewsArticle::class.java)
            }
        }
    }
}
