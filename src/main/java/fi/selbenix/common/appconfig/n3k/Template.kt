/*
 * Holds a template's parameter names alongside its body.
 */
package fi.selbenix.common.appconfig.n3k

data class Template(
    val parameters: List<String>,
    val body: TemplateBody,
)
