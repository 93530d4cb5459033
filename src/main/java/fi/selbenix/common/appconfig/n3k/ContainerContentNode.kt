/*
 * Wraps a list of LayoutNode entries in a single data holder.
 */
package fi.selbenix.common.appconfig.n3k

data class ContainerContentNode(
    val content: List<LayoutNode>
)
