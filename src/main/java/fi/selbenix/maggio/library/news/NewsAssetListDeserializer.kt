/*
 * Gson adapter that turns a JSON array into a list of NewsAsset, parsing each element with a
 * separate plain Gson instance.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.model.NewsAsset
import java.lang.reflect.Type

/**
 * Deserializes a list of news assets with Gson, skipping null elements.
 */
class NewsAssetListDeserializer : JsonDeserializer<List<NewsAsset>> {

    /**
     * A default Gson has no custom adapters, so adapters registered on the calling Gson do not
     * apply to the elements.
     */
    private val gson: Gson = Gson()

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<NewsAsset>? {
        // Missing JSON yields null rather than an empty list.
        if (json == null) {
            return null
        }
        val assets = mutableListOf<NewsAsset>()
        // Input that is not an array throws IllegalStateException. For example, [a, null, b] gives
        // two assets and one warning.
        for (element in json.asJsonArray) {
            if (element is JsonNull) {
                // Null elements are skipped with a warning
                Log.warn { "Null elements in news asset list" }
                continue
            }
            val asset = gson.fromJson(element, NewsAsset::class.java)
            assets += asset
        }
        // An empty array gives an empty list.
        return assets
    }
}
