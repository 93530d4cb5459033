/*
 * append copies each item of another JSON array onto this one and throws JSONException when an
 * item is not an object; urlToId hashes a URL.
 */
@file:JvmName("EditionsListProviderKt")

package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONArray.append(itemsToAdd: JSONArray) {
    for (i in 0 until itemsToAdd.length()) {
        val jsonItem: JSONObject = itemsToAdd.getJSONObject(i)
        put(jsonItem)
    }
}

fun urlToId(url: String): String = Helpers.sha256Hash(url)
