/*
 * Reads entitlements and expiry from the payload part of a token whose parts are separated by
 * dots. The payload is decoded as URL-safe Base64, then parsed as JSON.
 */
package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.TimeUnit

class JWT(val jwt: String) {

    var entitlements: Array<String>? = null
    var expiryDate: Date? = null

    init {
        jwt.split(".").let {
            // Fewer than two parts means there is no payload, which leaves both fields null.
            if (it.size < 2) {
                entitlements = null
                resetExpiry()
            } else {
                val base64Payload = it[1]
                val binData = Base64.decode(base64Payload, Base64.URL_SAFE)
                val payload = String(binData, Charsets.UTF_8)
                try {
                    val obj = JSONObject(payload)
                    val ent = obj.optJSONArray("ent")
                    entitlements = Array(ent.length(), { ent.getString(it) })
                    // exp is in seconds, so 120 becomes Date(120000). A missing or non-positive
                    // value leaves expiry null.
                    obj.optLong("exp", 0).let {
                        if (it > 0) {
                            expiryDate = Date(TimeUnit.SECONDS.toMillis(it))
                        } else {
                            resetExpiry()
                        }
                    }
                } catch (e: Exception) {
                    // A parse failure is only logged, and the fields keep whatever was assigned
                    // before it.
                    Log.warn(e)
                }
            }
        }
    }

    private fun resetExpiry() {
        expiryDate = null
    }

}
