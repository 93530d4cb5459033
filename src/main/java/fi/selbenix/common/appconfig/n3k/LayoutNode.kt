/*
 * A closed set of layout node kinds, each wrapping one parsed node model except Spacer; the
 * deserializer turns each JSON object into exactly one of these cases.
 */
package fi.selbenix.common.appconfig.n3k

public sealed class LayoutNode {
    public data class StylingContent(val node: StylingContentNode) : LayoutNode()
    public data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    public data class Text(val node: TextNode) : LayoutNode()
    public data class ForEach(val node: ForEachNode) : LayoutNode()
    public data class Fragment(val node: FragmentNode) : LayoutNode()
    public data class Image(val node: ImageNode) : LayoutNode()
    public data class Rectangle(val node: RectangleNode) : LayoutNode()
    /**
     * Spacer holds no data, so one shared instance serves every spacer in the tree.
     */
    public object Spacer : LayoutNode()
}
