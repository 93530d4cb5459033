/*
 * Turns the templates of a layout specification into a name-to-macro map, building an expression
 * or text-style macro for each template body, and provides a lazily built namespace mapping
 * alignment names to TextAlignment values.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.Template
import fi.selbenix.common.appconfig.n3k.TemplateBody
import fi.selbenix.common.appconfig.n3k.TextAlignment

internal class Templates(val spec: LayoutSpecification) {
    val macros = makeMacrosDict(spec.templates)
}

internal val textAlignmentsNamespace = lazy {
    MapNamespace(
        mapOf(
            "left" to TextAlignment.LEFT,
            "right" to TextAlignment.RIGHT,
            "center" to TextAlignment.CENTER,
            "justified" to TextAlignment.JUSTIFIED,
        )
    )
}

internal fun makeMacro(template: Template): Macro =
    when (val body = template.body) {
        is TemplateBody.Expression -> ExpressionMacro(body.expr, template.parameters)
        is TemplateBody.TextStyle -> TextStyleMacro(body.textStyleTemplate, template.parameters)
    }

/**
 * Maps are processed in list order, so a name defined in a later map replaces the earlier macro
 * under that key.
 */
internal fun makeMacrosDict(templates: List<Map<String, Template>>): Map<String, Any> {
    val result = mutableMapOf<String, Any>()
    templates.forEach {
        it.map { mapEntry ->
            val key = mapEntry.key
            val template = mapEntry.value
            result[key] = makeMacro(template)
        }
    }
    return result
}
