package fi.selbenix.common.extensions

import org.json.JSONObject

/**
 * Returns null when the key is missing or its value is blank, e.g. "  ".
 */
fun JSONObject.nonEmptyString(key: String): String? =
    optString(key, null)?.takeUnless { it.isBlank() }
