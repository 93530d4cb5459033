/*
 * Gson deserializer that turns a JSON object into a Value when it has a "value" member, or into a
 * Ref when it has a "ref" array of strings. When both are present, the Value wins. Any other input
 * throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.arrayWithName
import fi.selbenix.common.getStringValueOrNull
import java.lang.reflect.Type

class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ColorVariantsOrReference {
        // The context is needed to hand the "value" member on to Gson's own ColorVariants parsing.
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ColorVariantsOrReference, got $json")
        }
        val value = json["value"]
        if (value != null) {
            return ColorVariantsOrReference.Value(context.deserialize(value, ColorVariants::class.java))
        }
        val ref = json.arrayWithName("ref")
        if (ref != null) {
            // A single non-string element fails the whole parse instead of being skipped.
            val referenceResult = ref.map {
                it.getStringValueOrNull() ?: throw JsonParseException("ColorReference values must be strings, was $it")
            }
            return ColorVariantsOrReference.Ref(referenceResult)
        }
        throw JsonParseException("Unrecognized ColorVariantsOrReference value $json")
    }
}
