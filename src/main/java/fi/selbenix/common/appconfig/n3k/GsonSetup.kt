/*
 * Registers this package's custom deserializers on a GsonBuilder supplied by the caller, so a Gson
 * built from that builder sends each listed type through its own parser. Several of these
 * deserializers call back into the context for other listed types, so they depend on being
 * registered together.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder

import fi.selbenix.common.analytics.http.BoundParameter
import fi.selbenix.common.analytics.http.BoundParameterParser

/**
 * Call this before the builder's create(), because a Gson instance does not change after it is
 * built.
 */
internal fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    // Internal types
    gsonBuilder.registerTypeAdapter(ColorVariantsOrReference::class.java, ColorVariantsOrReferenceDeserializer())
    gsonBuilder.registerTypeAdapter(ElementPadding::class.java, ElementPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeAtom::class.java, ExpressionTreeAtomDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeNode::class.java, ExpressionTreeNodeDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionOperator::class.java, ExpressionOperatorDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeReferenceSpecifier::class.java, ExpressionTreeReferenceSpecifierDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutNode::class.java, LayoutNodeDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutSpecification::class.java, LayoutSpecificationDeserializer())
    gsonBuilder.registerTypeAdapter(ParsedPadding::class.java, ParsedPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(TemplateBody::class.java, TemplateBodyDeserializer())
    gsonBuilder.registerTypeAdapter(TextStyle::class.java, TextStyleDeserializer())

    // BoundParameter comes from the analytics package but is registered on the same builder.
    gsonBuilder.registerTypeAdapter(BoundParameter::class.java, BoundParameterParser())
}
