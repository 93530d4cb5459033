/*
 * Builds a LayoutSpecification from a JSON object by passing each field to the Gson context, and
 * returns null when the input is null, not an object, disabled or unparseable. It reads enable
 * first and stops early when that is false. It reads the other fields as arrays or TypeToken maps,
 * then turns the arrays into lists for the data class. A null context throws instead of returning
 * null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

class LayoutSpecificationDeserializer : JsonDeserializer<LayoutSpecification?> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LayoutSpecification? {
        // A missing element yields null rather than an error.
        if (json == null) {
            return null
        } else if (context == null) {
            // This is thrown outside the try, so it is not turned into a null result like the
            // later failures.
            throw JsonParseException("Context must not be null")
        } else if (json !is JsonObject) {
            Log.error("Expected a JSON object for LayoutSepcification, got $json")
            return null
        }

        try {
            // A missing enable key deserializes to null, and the cast then throws, so the catch
            // below returns null.
            val enable = context.deserialize(json["enable"], Boolean::class.javaPrimitiveType) as Boolean
            if (!enable) {
                Log.info("LayoutSpecification.enable was false, returning null")
                return null
            }

            // Each array variable is declared non-null, so a missing key fails here and ends in
            // the catch; ignoreArticles alone is nullable and may be left out.
            val n3kArticleLayouts: Array<ItemLayout> = context.deserialize(json["articleLayouts"], Array<ItemLayout>::class.java)
            val n3kFragmentLayouts: Array<FragmentLayout> = context.deserialize(json["fragmentLayouts"], Array<FragmentLayout>::class.java)
            val ignoreArticles: ExpressionTreeNode? = context.deserialize(json["ignoreArticles"], ExpressionTreeNode::class.java)
            val n3kTitleLayouts: Array<ItemLayout> = context.deserialize(json["titleLayouts"], Array<ItemLayout>::class.java)
            val n3kBannerLayouts: Array<ItemLayout> = context.deserialize(json["bannerLayouts"], Array<ItemLayout>::class.java)
            val n3kColors: Array<LayoutColor> = context.deserialize(json["colors"], Array<LayoutColor>::class.java)
            val n3kFonts: Array<FontFamily> = context.deserialize(json["fonts"], Array<FontFamily>::class.java)
            // Generic maps need an anonymous TypeToken subclass so that Gson keeps the String and
            // TextStyle type arguments that erasure would drop.
            val n3kTextStyles: HashMap<String, TextStyle> = context.deserialize(json["textStyles"], object : TypeToken<HashMap<String, TextStyle>>() {}.type)
            val n3kDateFormats: HashMap<String, DateFormat> = context.deserialize(json["dateFormats"], object : TypeToken<HashMap<String, DateFormat>>() {}.type)
            val screenLayouts: Array<ScreenLayout> = context.deserialize(json["screenLayouts"], Array<ScreenLayout>::class.java)
            val bindings: Array<ConditionalBindings> = context.deserialize(json["bindings"],  Array<ConditionalBindings>::class.java)
            val layoutModifiers: LayoutModifiers = context.deserialize(json["layoutModifiers"], LayoutModifiers::class.java)
            val templates: ArrayList<HashMap<String, Template>> = context.deserialize(json["templates"], object : TypeToken<ArrayList<HashMap<String, Template>>>() {}.type)

            return LayoutSpecification(
                    enable = enable,
                    articleLayouts = n3kArticleLayouts.toList(),
                    fragmentLayouts = n3kFragmentLayouts.toList(),
                    ignoreArticles = ignoreArticles,
                    titleLayouts = n3kTitleLayouts.toList(),
                    bannerLayouts = n3kBannerLayouts.toList(),
                    colors = n3kColors.toList(),
                    fonts = n3kFonts.toList(),
                    textStyles = when (n3kTextStyles.size) {
                        // Zero entries give the shared empty map and one entry becomes a read-only
                        // single map, e.g. {"body": s} gives mapOf("body" to s). Larger maps are
                        // copied into a new mutable map.
                        0 -> emptyMap()
                        1 -> mapOf(n3kTextStyles.entries.first().toPair())
                        else -> n3kTextStyles.toMutableMap()
                    },
                    dateFormats = n3kDateFormats,
                    screenLayouts = screenLayouts.toList(),
                    bindings = bindings.toList(),
                    layoutModifiers = layoutModifiers,
                    templates = templates.toList(),
            )
        } catch (e: Exception) {
            // Any exception while reading fields is logged and reported as a null result, so
            // callers get null instead of the exception.
            Log.warn("Caught an error parsing LayoutSpecification")
            Log.warn(e)

            return null
        }
    }
}
