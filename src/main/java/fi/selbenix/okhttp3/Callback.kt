package fi.selbenix.okhttp3

import java.io.IOException

/**
 * Listens for the response to an [HTTP request][Request].
 */
interface Callback {

    /**
     * Called when the request could not complete or was cancelled.
     */
    fun onFailure(call: Call, e: IOException)

    @Throws(IOException::class)
    fun onResponse(call: Call, response: Response)
}
