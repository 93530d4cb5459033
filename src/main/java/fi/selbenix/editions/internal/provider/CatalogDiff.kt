/*
 * Models a catalog diff response: the new issues hash, the previous issues hash and an ordered
 * array of DiffOperation entries. fromData parses the JSON with a lazily built Gson that decodes
 * DiffOperationType through DiffOperationTypeParser. Any parse exception is logged and turned into
 * null.
 */
package fi.selbenix.editions.internal.provider

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

@Keep
data class CatalogDiff(
    @SerializedName("issues_hash") val issuesHash: String,
    @SerializedName("previous_issues_hash") val previousIssuesHash: String,

    @SerializedName("issues_diff") val diff: Array<DiffOperation>
) {
    companion object {
        private val gson by lazy {
            val builder = GsonBuilder()
            builder.registerTypeHierarchyAdapter(DiffOperationType::class.java, DiffOperationTypeParser())
            builder.create()
        }

        fun fromData(json: String): CatalogDiff? =
            try {
                gson.fromJson(json, CatalogDiff::class.java)
            } catch (e: Exception) {
                Log.error("Error parsing CatalogDiff: $e")
                null
            }
    }
}
