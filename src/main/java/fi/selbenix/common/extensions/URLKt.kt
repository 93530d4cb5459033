package fi.selbenix.common.extensions

import fi.selbenix.common.Log

import java.net.URL

/**
 * Parses Uri Query Parameters from the URL into list of pairs.
 * @return List of parsed query parameters. If there was any element in the query which had more
 * than 1 key-value pair separator the element will be skipped and a warning will be logged and not returned.
 * If there was no "=" separator within the parameter, the whole parameter will be returned as a key
 * without value.
 */
fun URL.queryParams(): List<QueryKeyValuePair> {
    val ret = mutableListOf<QueryKeyValuePair>()
    val parameterString = query
    // A null or blank query gives an empty list.
    if (parameterString.isNullOrBlank()) return ret
    // Keys and values are not decoded; an empty segment as in "a&&b" yields key "" with null
    // value.
    for (keyAndValue in parameterString.split("&")) {
        // "a==b" splits into three parts and is skipped.
        val components = keyAndValue.split("=")
        if (components.size > 2) {
            Log.warn("Unsupported component size: ${components.size} ($keyAndValue)")
            continue
        }
        val key = components[0]
        val value = if (components.size == 2) components[1] else null
        ret.add(QueryKeyValuePair(key, value))
    }
    return ret
}
