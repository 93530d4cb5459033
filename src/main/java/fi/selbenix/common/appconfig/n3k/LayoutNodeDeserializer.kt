/*
 * Turns a JSON object into one LayoutNode case by finding a known key and handing that key's value
 * to Gson as the matching node type.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

internal class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): LayoutNode {
        // The context is needed to parse each nested value, so adapters registered on the same
        // Gson instance also apply there.
        context ?: throw JsonParseException("Context required")

        if (element !is JsonObject) {
            throw JsonParseException("Expected a JSON object for LayoutNode, got $element")
        }

        // Keys are checked in this fixed order and the first one present wins, so an object with
        // both "text" and "image" becomes Text and its image is ignored.
        element.get("styling")?.let {
            return LayoutNode.StylingContent(context.deserialize(it, StylingContentNode::class.java))
        }

        element.get("container")?.let {
            return LayoutNode.ContainerContent(context.deserialize(it, ContainerContentNode::class.java))
        }

        element.get("text")?.let {
            return LayoutNode.Text(context.deserialize(it, TextNode::class.java))
        }

        element.get("foreach")?.let {
            return LayoutNode.ForEach(context.deserialize(it, ForEachNode::class.java))
        }

        element.get("fragment")?.let {
            return LayoutNode.Fragment(context.deserialize(it, FragmentNode::class.java))
        }

        element.get("image")?.let {
            return LayoutNode.Image(context.deserialize(it, ImageNode::class.java))
        }

        element.get("rectangle")?.let {
            return LayoutNode.Rectangle(context.deserialize(it, RectangleNode::class.java))
        }

        // Only the key's presence is checked, so any value under "spacer" is ignored.
        element.get("spacer")?.let {
            return LayoutNode.Spacer
        }

        // Reached for an object that has none of the eight keys, including an empty object.
        throw JsonParseException("Unrecognized LayoutNode type $element")
    }
}
