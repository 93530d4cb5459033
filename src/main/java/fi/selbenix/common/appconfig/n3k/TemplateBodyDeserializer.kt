/*
 * Gson deserializer that maps a JSON object to one TemplateBody variant, choosing it by which key
 * is present and handing the payload to Gson's context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): TemplateBody {
        // The context is needed to deserialize the nested payload.
        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TemplateBody, got $json")
        }

        // textStyle is checked first, so {"textStyle": …, "expression": …} becomes a TextStyle and
        // the expression is ignored.
        val textStyle = json.get("textStyle")
        if (textStyle != null) {
            return TemplateBody.TextStyle(context.deserialize(textStyle, TextStyleTemplate::class.java))
        }

        val expr = json.get("expression")
        if (expr != null) {
            return TemplateBody.Expression(context.deserialize(expr, ExpressionTreeNode::class.java))
        }

        // Reached for an object with neither key, such as {}.
        throw JsonParseException("Unrecognized TemplateBody type $json")
    }
}
