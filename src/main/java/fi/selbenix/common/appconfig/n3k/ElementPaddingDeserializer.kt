/*
 * Reads an ElementPadding from a JSON object by finding the wrapper key that names its shape, then
 * hands each inner padding value to the Gson context as a ParsedPadding. Keys are tried in the
 * fixed order single, directional, all, and the first one present decides the result. Anything
 * else, including a non-object, fails with JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import fi.selbenix.common.tryObjectWithName
import java.lang.reflect.Type

class ElementPaddingDeserializer : JsonDeserializer<ElementPadding> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ElementPadding {
        // A null json or context is rejected up front because every branch below needs the context
        // to deserialize ParsedPadding values.
        if (json == null) {
            throw JsonParseException("Can't parse null")
        }
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ElementPadding, got $json")
        }

        // The JSON object has a single key naming the padding kind ("single", "directional"
        // or "all"), whose inner object provides the padding values.
        json.objectWithName("single")?.let {
            // This return leaves deserialize itself, not just the lambda, because let is inline.
            val item = context.deserialize<ParsedPadding>(it, ParsedPadding::class.java)
            return ElementPadding.Single(padding = item)
        }
        // The directional shape reads inner keys v and h, so {"directional":{"v":{...},"h":{...}}}
        // becomes Directional(vertical, horizontal).
        json.objectWithName("directional")?.let {
            val vertical = context.deserialize<ParsedPadding>(
                it.tryObjectWithName("v"),
                ParsedPadding::class.java
            )
            val horizontal = context.deserialize<ParsedPadding>(
                it.tryObjectWithName("h"),
                ParsedPadding::class.java
            )
            return ElementPadding.Directional(vertical = vertical, horizontal = horizontal)
        }
        // An object holding both single and all keys never gets here, since the single branch has
        // already returned.
        json.objectWithName("all")?.let {
            val top = context.deserialize<ParsedPadding>(it.tryObjectWithName("t"), ParsedPadding::class.java)
            val right = context.deserialize<ParsedPadding>(it.tryObjectWithName("r"), ParsedPadding::class.java)
            val bottom = context.deserialize<ParsedPadding>(it.tryObjectWithName("b"), ParsedPadding::class.java)
            val left = context.deserialize<ParsedPadding>(it.tryObjectWithName("l"), ParsedPadding::class.java)
            return ElementPadding.AllSides(top = top, right = right, bottom = bottom, left = left)
        }
        throw JsonParseException("Unrecognized ElementPadding type $json")
    }
}
