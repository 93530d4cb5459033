/*
 * Converts a JSON entitlements object into IssueAccessEntitlements, granting either access to
 * everything or access limited to lists of guids and products with date ranges. parseEntitlements
 * is the entry point and hands the "guids" and "products" arrays to the two private parsers.
 * Malformed entries are logged rather than thrown, so one bad product is dropped without failing
 * the whole parse.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

internal object DistEntitlementsParser {
	/**
	 * Returns null when the array is absent, so a missing key stays distinct from an empty list.
	 */
	private fun parseGuids(array: JSONArray?): List<String>? {
		if (array == null) return null

		val list = mutableListOf<String>()
		var i = 0
		val count = array.length()
		while (i < count) {
			val guid = array.optString(i)
			if (guid != null) {
				list.add(guid)
			} else {
				Log.warn { "Invalid guid at index $i" }
			}
			i++
		}
		return list
	}

	private fun parseProducts(array: JSONArray?): List<IssueProductAccessEntitlement>? {
		if (array == null) return null

		val list = mutableListOf<IssueProductAccessEntitlement>()
		var i = 0
		val count = array.length()
		while (i < count) {
			val productJson = array.optJSONObject(i)
			if (productJson == null) {
				Log.warn { "Invalid product json at index $i" }
				i++
				continue
			}

			val productTag = productJson.optString("product_tag")
			val rangesJson = productJson.optJSONArray("ranges")

			// A single invalid range rejects the whole product
			var rangesValidated = true
			// Each range is a [from, to] pair
			var ranges: ArrayList<List<Date>>? = null
			// Stops at the first bad range. ranges stays null when the array is missing or empty,
			// so "ranges": [] yields a product with null ranges, not an empty list.
			rangesJson?.let { rangesJson ->
				var j = 0
				val rangesCount = rangesJson.length()
				while (j < rangesCount) {
					val rangeJson = rangesJson.optJSONObject(j)
					if (rangeJson == null) {
						Log.warn { "Invalid range json at index $j" }
						rangesValidated = false
						break
					}

					val startDate = rangeJson.optString("from")
					val endDate = rangeJson.optString("to")
					if ((startDate == null) || (endDate == null)) {
						Log.warn { "Missing from and/or to fields: $rangeJson" }
						rangesValidated = false
						break
					}

					// A date string that fails to parse rejects the product, just as a missing
					// field does.
					val from = DateFormatProvider.parseWithoutTimeZone(startDate)
					val to = DateFormatProvider.parseWithoutTimeZone(endDate)
					if ((from == null) || (to == null)) {
						Log.warn { "Could not parse dates: $rangeJson" }
						rangesValidated = false
						break
					}

					if (ranges == null) ranges = arrayListOf()
					(ranges as MutableList<List<Date>>).add(listOf(from, to))

					j++
				}
			}

			if (rangesValidated) {
				list.add(IssueProductAccessEntitlement(productTag, ranges))
			} else {
				Log.warn { "Invalid dict range: $productJson" }
			}

			i++
		}

		return list
	}

	fun parseEntitlements(json: JSONObject?): IssueAccessEntitlements? {
		if (json == null) {
			Log.warn { "No entitlements" }
			return null
		}

		// When "everything" is true, all other keys are ignored. For example, {"everything": true,
		// "guids": []} has length 2, so it only triggers the warning.
		return if (json.optBoolean("everything")) {
			if (json.length() > 1) {

				Log.warn {
					"Unexpected amount of entitlements values when 'everything: true': $json"
				}
			}
			IssueAccessEntitlements.accessToEverything()
		} else {
			val guids = parseGuids(json.optJSONArray("guids"))
			val products = parseProducts(json.optJSONArray("products"))
			IssueAccessEntitlements.access(guids, products)
		}
	}
}
