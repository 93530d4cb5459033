package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

/**
 * A helper used while parsing Editions issue JSON to select the variant appropriate for a device.
 */
class IssueResourceSelector(val preferredVariants: Array<String>) :
    IssuesJsonStreamParser.VariantSelector {
    /**
     * Index into preferredVariants of the best match so far; -1 means none, 0 means the top
     * choice.
     */
    companion object {
        /**
         * Creates a new selector instance using the device's prioritized list of supported variants.
         */
        @JvmStatic
        fun from(context: Context): IssueResourceSelector {
            return IssueResourceSelector(VariantConfigurator.buildPrioritizedSupportedVariantsList(context))
        }
    }

    /**
     * Carried across onVariant calls for one issue; reset must run before the next issue or its
     * variants are compared against this one.
     */
    private var matchedVariantIndex = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        if (matchedVariantIndex == 0) {
            // cannot improve the choice
            return
        }

        // pick a variant that exists in preferredVariants, with priority to one that comes earlier in the list
        for (i in preferredVariants.indices) {
            // Stops once the search passes the current match, so only earlier (higher-priority)
            // variants can replace it.
            if (matchedVariantIndex != -1 && i > matchedVariantIndex) {
                break
            }
            if (preferredVariants[i].equals(variant.name, ignoreCase = true)) {
                matchedVariantIndex = i
                // Stores a copy, so the parser's variant object is not shared with the issue.
                issue.variant = RemoteIssue.Variant(variant)
                break
            }
        }
    }

    /**
     * Case-sensitive, unlike the case-insensitive match in onVariant.
     */
    override fun shouldParseVariant(variantName: String) = preferredVariants.contains(variantName)

    override fun reset() {
        matchedVariantIndex = -1
    }
}
