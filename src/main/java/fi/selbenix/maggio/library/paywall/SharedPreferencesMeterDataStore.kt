/*
 * Persists meter data maps in the default shared preferences, storing each map as one JSON object
 * string under its key. Only Long, Int and string-array values are kept. When writing, other types
 * are dropped silently; when reading, they are logged and skipped. Passing null to set removes the
 * stored entry, so a later get returns null.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import fi.selbenix.common.Log

import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    override fun get(key: String): Map<String, Any>? {
        // A missing key yields null, not an empty map.
        val jsonString = prefs.getString(key, null) ?: return null
        val json = JSONObject(jsonString)
        val map = mutableMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val value = json[k]
            // The JSON parser returns Int for numbers that fit in an int, so a Long such as 5L
            // written by set reads back as Int.
            when (value) {
                is Long -> {
                    map[k] = value
                }

                is Int -> {
                    map[k] = value
                }

                is JSONArray -> {
                    val list = mutableListOf<String>()
                    for (i in 0 until value.length()) {
                        // Every array element must be a string; any other element throws
                        // ClassCastException.
                        list.add(value[i] as String)
                    }
                    // Lists are turned back into Array<String> to match the Array<*> values that
                    // set writes.
                    map[k] = list.toTypedArray()
                }

                else -> {
                    Log.warn("Unknown type for value: $value")
                }
            }
        }

        return map
    }

    override fun set(key: String, map: Map<String, Any>?) {
        if (map == null) {
            prefs.edit()
                .putString(key, null)
                .apply()
            return
        }

        val json = JSONObject()

        for (k in map.keys) {
            when (val value = map[k]) {
                is Long -> {
                    json.put(k, value)
                }

                is Int -> {
                    json.put(k, value)
                }

                is Array<*> -> {
                    val array = JSONArray()
                    for (v in value) {
                        array.put(v)
                    }
                    json.put(k, array)
                }
            }
        }

        val jsonString = json.toString()

        prefs.edit()
            .putString(key, jsonString)
            .apply()
    }
}
