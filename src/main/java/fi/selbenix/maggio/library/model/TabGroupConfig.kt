/*
 * Holds one tab group's settings, with JSON keys mapped by Gson annotations; the nullable fields
 * decide what kind of group it is and which tab IDs it contains.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class TabGroupConfig(
    @SerializedName("name") val name: String,
    @SerializedName("icon") val icon: String,
    @SerializedName("tabs") val tabs: ArrayList<String>?,
    @SerializedName("search_base_url") val searchBaseUrl: String?,
    @SerializedName("feed_selection_no_feeds_html_asset") val feedSelectionNoFeedsHTMLAsset: String?,
    @SerializedName("feed_selection_editor_html_asset") val feedSelectionEditorHTMLAsset: String?,
    @SerializedName("feed_merge_function_asset") val feedMergeFunctionAsset: String?,
    @SerializedName("feed_merge_function_feed_identifier") val feedMergeFunctionFeedIdentifier: String?,
    @SerializedName("search_feed_identifier") val searchFeedId: String?
) {
    enum class Type {
        GROUP, EDITABLE_FEED, SEARCH
    }

    val type: Type
        get() {
            // Order matters here: a config with both an editor asset and a search URL counts as
            // EDITABLE_FEED, and a config with neither counts as GROUP.
            return when {
                feedSelectionEditorHTMLAsset != null -> Type.EDITABLE_FEED
                searchBaseUrl != null -> Type.SEARCH
                else -> Type.GROUP
            }
        }

    /**
     * A group with no tabs list contains no tab ID.
     */
    fun hasTabId(tabId: String) = (tabs?.contains(tabId) ?: false)
}
