/*
 * Stores a list of string ids as one JSON array under a fixed SharedPreferences key, decoding it
 * with Gson on every read and yielding an empty array when the key has never been set.
 */
@file:JvmName("LocalNewsFeedIdListManagerFile")

package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private const val LOCAL_NEWS_STORE_PREFERENCES_IDS_LIST_ID = "richie.local_feed_id_list"

class LocalNewsFeedIdListManager(val preferences: SharedPreferences) {
    private val gson = Gson()

    val ids: Array<String> get() {
        return preferences.getString(LOCAL_NEWS_STORE_PREFERENCES_IDS_LIST_ID, null)?.let {
            val type = object : TypeToken<Array<String>>() {}.type
            gson.fromJson<Array<String>>(it, type)
        } ?: arrayOf<String>()
    }

    fun save(ids: Array<String>) {
        val idsString = gson.toJson(ids)

        // apply() writes to disk asynchronously, but later reads through the same preferences
        // already see the new value.
        preferences.edit().putString(LOCAL_NEWS_STORE_PREFERENCES_IDS_LIST_ID, idsString)
            .apply()
    }
}
