/*
 * Holds springboard layout settings parsed by Gson, with nullable column counts, and turns the raw
 * issue title and grouping strings into enums only when their getters are called.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SpringboardConfig(
	@SerializedName("product_tags") val productTags: List<String>,
	@SerializedName("issue_title") private val _issueTitle: String?,
	@SerializedName("columns_large_portrait") val columnsLargePortrait: Int?,
	@SerializedName("columns_large_landscape") val columnsLargeLandscape: Int?,
	@SerializedName("columns_compact_portrait") val columnsCompactPortrait: Int?,
	@SerializedName("grouping") private val _grouping: String?): Serializable {

	enum class IssueTitle {
		PRODUCT, TITLE, NONE
	}

	enum class Grouping {
		ACCESS, NONE
	}

	/**
	 * Matching is case-sensitive, so null or any other string, such as "Product", gives NONE.
	 */
	fun getIssueTitle(): IssueTitle {
		return when (_issueTitle) {
			"product" -> IssueTitle.PRODUCT
			"title" -> IssueTitle.TITLE
			else -> IssueTitle.NONE
		}
	}

	/**
	 * Only the exact string "access" gives ACCESS, and null gives NONE.
	 */
	fun getGrouping(): Grouping {
		return when (_grouping) {
			"access" -> Grouping.ACCESS
			else -> Grouping.NONE
		}
	}
}
