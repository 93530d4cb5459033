/*
 * Turns a JSON object into a ParsedPadding: a "value" member becomes a Value, otherwise an
 * "expression" member becomes an Expression. The nested parts are handed back to the Gson context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import java.lang.reflect.Type

internal class ParsedPaddingDeserializer : JsonDeserializer<ParsedPadding> {
    override fun deserialize(
        element: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): ParsedPadding {
        // A null element or a null context is rejected up front, since both are needed for the
        // nested deserialize calls.
        val json = element ?: throw JsonParseException("Can't parse null")
        val ctx = context ?: throw JsonParseException("Context required")
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ParsedPadding, got $json")
        }
        // When objectWithName finds a "value" object, it is checked before "expression", so it
        // wins if both are present; its "v" and "u" members go through the context.
        json.objectWithName("value")?.let { objectJson ->
            val amount: Double = ctx.deserialize(objectJson["v"], Double::class.java)
            val unit: SizeUnit = ctx.deserialize(objectJson["u"], SizeUnit::class.java)
            return ParsedPadding.Value(amount, unit)
        }
        // If neither member is present, the input is rejected. The expression body is left to the
        // context's handling of ExpressionTreeNode.
        val exprJson = json.get("expression")
        if (exprJson == null) {
            throw JsonParseException("Unrecognized ParsedPadding type $json")
        } else {
            val node = ctx.deserialize<ExpressionTreeNode>(exprJson, ExpressionTreeNode::class.java)
            return ParsedPadding.Expression(node)
        }
    }
}
