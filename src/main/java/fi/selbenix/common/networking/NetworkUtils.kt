/*
 * Builds HTTP Basic authorization header values and joins query parameters back into a query
 * string. Pairs come out as key=value joined by "&", and a null value gives the bare key. Nothing
 * is percent-encoded.
 */
@file:JvmName("NetworkUtils")

package fi.selbenix.common.networking

import android.util.Base64

import fi.selbenix.common.extensions.QueryKeyValuePair

const val BASIC_AUTH_PREFIX = "Basic "

fun encodeBasicAuthorization(username: String, password: String): String {
    // A colon inside the username makes the split point ambiguous for the receiver.
    val credentials = "$username:$password"
    // NO_WRAP keeps one line.
    val base64Credentials = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    return BASIC_AUTH_PREFIX + base64Credentials
}

fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
    // For example, [(a,"1"), (b,null)] gives "a=1&b", and an empty list gives an empty string.
    var queryString = ""

    for (pair in queryParams) {
        val key = pair.key
        val value = pair.value

        queryString +=
                (if (queryString.isNotEmpty()) "&" else "") + key
        if (value != null)
            queryString += "=$value"
    }

    return queryString
}
