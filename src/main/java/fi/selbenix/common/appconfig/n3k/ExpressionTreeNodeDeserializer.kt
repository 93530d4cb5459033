/*
 * Builds an ExpressionTreeNode from Gson JSON, choosing the node kind by which key the object
 * carries. An "atom" object is handed back to the context as an Atom, while an "operation" object
 * has its operator and first two operands deserialized through the same context. Missing context,
 * non-object input and malformed operations raise JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode>
{
    override fun
    deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeNode
    {
        if (context == null) throw JsonParseException("Context required")
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ExpressionTreeNode, got $json")

        // "atom" is tested first, so an object holding both keys becomes an Atom.
        if (json.has("atom"))
        {
            // The whole object, not json["atom"], is passed, since Atom itself has an atom
            // property to fill.
            return context.deserialize(json, ExpressionTreeNode.Atom::class.java)

        }
        if (json.has("operation"))
        {
            val operation = json["operation"]
            if (!operation.isJsonObject) throw JsonParseException("Expected a JSON object for operation")

            val operationJson = operation.asJsonObject
            if (!operationJson.has("operator") || !operationJson.has("operands"))
                throw JsonParseException("Expected operator and operands for operation $operationJson")

            val op = context.deserialize<ExpressionOperator>(operationJson["operator"], ExpressionOperator::class.java)
            val operands = operationJson["operands"]
            if (!operands.isJsonArray) throw JsonParseException("Expected an array of operands, got $operands")

            val operandsJson = operands.asJsonArray
            // Only indices 0 and 1 are read below; for example, three operands yield an Operation
            // from the first two.
            if (operandsJson.size() < 2) throw JsonParseException("Expected two operands, got $operandsJson")

            val p1 = context.deserialize<ExpressionTreeNode>(operandsJson[0], ExpressionTreeNode::class.java)
            val p2 = context.deserialize<ExpressionTreeNode>(operandsJson[1], ExpressionTreeNode::class.java)
            return ExpressionTreeNode.Operation(op, p1, p2)
        }

        // Reached when neither key is present, including for an empty object.
        throw JsonParseException("Unrecognized ExpressionTreeNode type")
    }
}
