/*
 * Runs an ad selection script inside an embedded Duktape JavaScript engine and forwards each
 * selector call to it as a JavaScript expression. On creation, a global parameter store is exposed
 * to the script as the global window object, the script is evaluated, and the instance is kept in
 * the global variable as. Each call quotes its string arguments with JSONObject.quote and returns
 * JSON text for queries. Failures are logged, not thrown. If Duktape could not be created or
 * release has run, the engine is null and every call does nothing.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log
import org.json.JSONObject

class SlotAdSelector(
    adSelectorJavascript: String,
    globalParameters: ReadWriteKeyValueStore
) : ISlotAdSelector {
    /**
     * Creation failures are caught as Error, which covers native library load errors, and leave
     * the engine null.
     */
    private var duktape = try {
        Duktape.create()
    } catch (error: Error) {
        Log.error("Could not load Duktape. Slot ads are effectively disabled.")
        Log.error(error)
        null
    }

    /**
     * Functions the script can call on window to read and write the shared global parameters.
     */
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String?): String?
        fun setRichieGlobalParams(key: String?, value: String?, ttl: Int)
    }

    init {
        val adSelectorJavaInterface = object : AdSelectorJavaInterface {
            override fun richieGlobalParams(key: String?): String? = key?.let {
                globalParameters.get(it)
            }

            override fun setRichieGlobalParams(key: String?, value: String?, ttl: Int) {
                key?.let {
                    // A positive ttl is stored with the value as a Double; zero or a negative ttl
                    // stores the value without one.
                    if (ttl > 0)
                        globalParameters[it, value] = ttl.toDouble()
                    else
                        globalParameters[it] = value
                }
            }
        }
        // The object is bound to the global name window, so its interface methods can be called
        // from the script.
        duktape?.set(
            "window",
            AdSelectorJavaInterface::class.java,
            adSelectorJavaInterface
        )

        // Feed JavaScript to Duktape
        duktape?.evaluate(adSelectorJavascript)
        // This needs the script to be evaluated first, since every later method calls this
        // instance through the name as.
        duktape?.evaluate("var as = adSelector.getInstance()")
    }

    /**
     * After release, the engine is null, so later calls become no-ops.
     */
    override fun release() {
        duktape?.close()
        duktape = null
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            duktape?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getState(): String? {
        var stateJson: String? = null
        try {
            stateJson = duktape?.evaluate("JSON.stringify(as.getState())") as String
        } catch (e: Exception) {
            Log.error(e)
        }
        return stateJson
    }

    override fun setState(state: String) {
        try {
            duktape?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAdList(): String? {
        var adListJson: String? = null
        try {
            adListJson = duktape?.evaluate("JSON.stringify(as.getAdList())") as String
        } catch (e: Exception) {
            Log.error(e)
        }
        return adListJson
    }

    /***
     * @param slot Slot name
     * @return The selected ad or null as a JSON string
     */
    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        // Quoting makes the name a valid string literal, so slot top becomes {"slotName":"top"}
        // and embedded quotes are escaped.
        val slotNameConfig = "{\"slotName\":${JSONObject.quote(slot)}}"

        var adJson: String? = null
        try {
            // The selected ad object is turned into JSON text inside the engine, so only a string
            // crosses back to Kotlin.
            adJson = duktape?.evaluate("JSON.stringify(as.getAd($slotNameConfig))") as String?
        } catch (e: Exception) {
            Log.error(e)
        }
        return adJson
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // Both values are quoted the same way as in getAd, so that names containing quotes or
            // backslashes cannot break the expression.
            duktape?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            duktape?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }
}
