/*
 * Gson deserializer that picks an ExpressionTreeAtom by the shape of the JSON. References and size
 * units are read through the context, so they use the adapters that Gson has for them.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

/**
 * Reads an atom: a JSON number, a JSON string, an object with "n" and "u" (a number with a size
 * unit), or an object with "ref" (a reference).
 */
class ExpressionTreeAtomDeserializer : JsonDeserializer<ExpressionTreeAtom> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeAtom {
        if (context == null) throw JsonParseException("Context required")
        // The JSON type decides, not the content: 3 becomes Number(3.0) while "3" stays
        // String("3"), and true or false is rejected.
        if (json is JsonPrimitive) {
            return when {
                json.isNumber -> ExpressionTreeAtom.Number(json.asDouble)
                json.isString -> ExpressionTreeAtom.String(json.asString)
                else -> throw JsonParseException("Unrecognized ExpressionTreeAtom value $json")
            }
        }
        // Arrays, JSON null and a null element all end here.
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ExpressionTreeAtom, got $json")

        // "ref" is tested first, so an object with both "ref" and "n" is read as a reference.
        if (json.has("ref")) {
            return ExpressionTreeAtom.Reference(context.deserialize(json["ref"], ExpressionTreeReference::class.java))
        }
        if (json.has("n") && json.has("u")) {
            val unit = context.deserialize<SizeUnit>(json["u"], SizeUnit::class.java)
                ?: throw JsonParseException("Unrecognized size unit ${json["u"]}")
            // With both keys, {"n": 12, ...} gives NumberAndUnit(12.0, unit). An object with only
            // one of the two falls through to the error below.
            return ExpressionTreeAtom.NumberAndUnit(json["n"].asDouble, unit)
        }
        throw JsonParseException("Unrecognized ExpressionTreeAtom type $json")
    }
}
