/*
 * Converts a JSON object keyed by name, index or call into the matching
 * ExpressionTreeReferenceSpecifier subtype. Each key holds an array: the payload first, a
 * crash-on-error flag second, and an optional nested specifier third. The nested specifier is
 * deserialized recursively through the Gson context, which builds a chain of specifiers. Index and
 * call payloads go back through the context as ExpressionTreeNode values, so this class relies on
 * the adapters registered alongside it.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class ExpressionTreeReferenceSpecifierDeserializer : JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): ExpressionTreeReferenceSpecifier {
        if (element == null) {
            throw JsonParseException("Can't parse null")
        }
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (!element.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }
        val json = element.asJsonObject

        // Optional nested specifier at the given position of the array
        fun specifier(index: Int, inArray: JsonArray): ExpressionTreeReferenceSpecifier? {
            // A short array is not an error here: a two-element array asked for index 2 returns
            // null, so the specifier has no sub-specifier.
            return if (inArray.size() > index) {
                context.deserialize(inArray[index], ExpressionTreeReferenceSpecifier::class.java)
            } else {
                null
            }
        }

        when {
            json.has("name") -> {
                val nameRefArray = json["name"]
                if (!nameRefArray.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }

                val array = nameRefArray.asJsonArray
                // Slots 0 and 1 are required. For example, ["total", true] yields Name("total",
                // null, true). A one-element array fails when array[1] is read.
                val name = array[0].asString
                val crashOnError = array[1].asBoolean
                val subSpecifier = specifier(2, array)

                return ExpressionTreeReferenceSpecifier.Name(name, subSpecifier, crashOnError)
            }
            json.has("index") -> {
                val indexedRefArray = json["index"]
                if (!indexedRefArray.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }

                val array = indexedRefArray.asJsonArray
                val indexNode = context.deserialize<ExpressionTreeNode>(array[0], ExpressionTreeNode::class.java)
                val crashOnError = array[1].asBoolean
                val subSpecifier = specifier(2, array)

                return ExpressionTreeReferenceSpecifier.Index(indexNode, subSpecifier, crashOnError)
            }
            json.has("call") -> {
                val callNode = json["call"]
                if (!callNode.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }

                val array = callNode.asJsonArray
                // The arguments are deserialized as an Array<ExpressionTreeNode>, then copied into
                // a mutable ArrayList for the Call constructor.
                val arguments = ArrayList(context.deserialize<Array<ExpressionTreeNode>>(array[0], Array<ExpressionTreeNode>::class.java).toList())
                val crashOnError = array[1].asBoolean
                val subSpecifier = specifier(2, array)

                return ExpressionTreeReferenceSpecifier.Call(arguments, subSpecifier, crashOnError)
            }
            else -> {
                throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type")
            }
        }
    }
}
