package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/** A collection of additional modifiers that can adjust how layout fragments render for a content item */
public data class LayoutModifiers(
    /** Force all carousel elements to have uniform height */
    public val forceUniformHeightInCarousel: Boolean = false,

    /** If adjacent elements contain images, omit the placeholder from them */
    public val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval?,

    /** The strategy used to reorder multiple [SmallGroup] items in one [LayoutFragment] */
    public val reorderSmallGroupItems: SmallGroupItemReordering?,
) {
    /** If adjacent elements contain images, omit the placeholder from them */
    public data class AdjacentPlaceholderImageRemoval(
        /** The fragment IDs this removal applies to */
        public val id: List<String>,
    )

    /** @see reorderSmallGroupItems */
    public data class SmallGroupItemReordering(
        /** The conditional reordering rules */
        public val rules: List<ConditionalRule>,
    ) {
        /**
         * A single entry in the ordered rule list; the condition is an expression tree evaluated
         * against the content item to decide whether this rule applies.
         */
        public data class ConditionalRule(
            /** When the condition is matched, the rule is performed */
            public val condition: ExpressionTreeNode,

            /** The rule to apply when the condition is met */
            public val rule: Rule,
        )

        /** How [SmallGroup] items are reordered */
        public enum class Rule {
            /** Distribute the small group's items into two columns */
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }
    }
}
