/*
 * Gson deserializer that builds a TextStyle from a JSON object by handing the nested part to the
 * context's registered adapters for TextStyleValue or ExpressionTreeNode.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TextStyleDeserializer : JsonDeserializer<TextStyle> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TextStyle {
        if (context == null) {
            throw JsonParseException("Context required")
        }
        // Rejects anything that is not an object, such as a bare string, an array or JSON null.
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TextStyle, got $json")
        }

        // The "value" key is checked first, so an object holding both keys yields only the fixed
        // value.
        json.get("value")?.let {
            return TextStyle.Value(context.deserialize(it, TextStyleValue::class.java))
        }

        json.get("expr")?.let {
            return TextStyle.Expression(context.deserialize(it, ExpressionTreeNode::class.java))
        }

        // Reached when neither key is present, for example an empty object {}.
        throw JsonParseException("Unrecognized TextStyle value $json")
    }
}
