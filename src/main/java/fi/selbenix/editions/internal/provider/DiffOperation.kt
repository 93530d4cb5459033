/*
 * Gson maps one diff entry from the JSON keys guid, index, op and issue, reading issue through
 * RawJsonAdapter into a nullable string.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class DiffOperation(
    @SerializedName("guid") val uuid: UUID,
    @SerializedName("index") val index: Int,
    @SerializedName("op") val operation: DiffOperationType,
    @SerializedName("issue") @JsonAdapter(RawJsonAdapter::class) val issue: String?
)
