package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

class AnalyticsJsonWrapper(private val obj: Any?) {
    // Mustache lambdas are passed through as they are, without being wrapped,
    // so that the template engine can still call them.
    val gson = Gson()
    /**
     * Strings are JSON-escaped with their surrounding quotes stripped, so they can be placed
     * inside quotes in a template; other objects become full JSON.
     */
    private fun toJson(obj: Any?): Any? {
        if (obj == null) {
            return null
        }
        return when {
            obj is Mustache.Lambda -> {
                obj
            }
            obj is String -> {
                var res = gson.toJson(obj)
                res = res.removeSuffix("\"")
                if (res.startsWith("\""))
                    res = res.substring("\"".length)
                res
            }
            // A boxed value's class is never primitive, so numbers and booleans reach the Gson
            // branch instead.
            obj.javaClass.isPrimitive -> {
                obj
            }
            else -> {
                gson.toJson(obj)
            }
        }
    }
    override fun toString(): String = toJson(obj).toString()
}
