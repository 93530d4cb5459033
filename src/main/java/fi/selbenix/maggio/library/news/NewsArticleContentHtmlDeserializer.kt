/*
 * A Gson deserializer that converts a JSON string field into a byte array.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets

/**
 * Reads a JSON string as UTF-8 bytes; any other value gives null.
 */
internal class NewsArticleContentHtmlDeserializer : JsonDeserializer<ByteArray> {
    /**
     * JSON null, numbers, booleans, objects and arrays all give null, because numbers are not
     * turned into text. For example, the string "é" becomes two bytes.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ByteArray? {
        if (json != null && json.isJsonPrimitive) {
            val primitive = json as JsonPrimitive
            if (primitive.isString) {
                return primitive.asString.toByteArray(StandardCharsets.UTF_8)
            }
        }
        return null
    }
}
