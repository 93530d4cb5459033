package fi.selbenix.common.extensions

import org.json.JSONObject

/**
 * Returns null when the key is missing, its value is null or blank, e.g. "  ".
 */
fun JSONObject.nonEmptyString(key: String): String? =
    optString(key, null)?.takeUnless { isNull(key) || it.isBlank() }
