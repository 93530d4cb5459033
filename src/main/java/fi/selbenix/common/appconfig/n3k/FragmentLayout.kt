/*
 * Holds a named layout whose content is a single StylingContentNode.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentLayout(val name: String, val content: StylingContentNode)
