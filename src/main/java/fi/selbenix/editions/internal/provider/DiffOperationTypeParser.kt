/*
 * Implements Gson's JsonDeserializer by upper-casing the op text and matching it to an enum
 * constant.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads the "op" of a diff operation, e.g. "add" or "REMOVE"; any other value fails the parse of
 * the whole diff.
 */
internal class DiffOperationTypeParser : JsonDeserializer<DiffOperationType> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DiffOperationType {
        // uppercase() uses the root locale, so lowercase names match under any device locale. An
        // object or array gives null here, which matches no constant, so it throws too.
        val name = if (json.isJsonPrimitive) json.asString.uppercase() else null
        return DiffOperationType.values().firstOrNull { it.name == name }
            ?: throw JsonParseException("Unknown diff operation: $json")
    }
}
