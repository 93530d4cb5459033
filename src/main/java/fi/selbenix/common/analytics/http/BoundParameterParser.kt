/*
 * Gson deserializer that picks a BoundParameter implementation by the object's type field,
 * yielding null for null input or an unrecognized type.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BoundParameterParser : JsonDeserializer<BoundParameter?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): BoundParameter? {
        val jsonObject = json?.asJsonObject ?: return null

        val type: JsonElement = jsonObject["type"]

        return when (type.asString) {
            "consent" -> BoundParameterConsent.fromConfig(jsonObject)
            else -> null
        }
    }
}
