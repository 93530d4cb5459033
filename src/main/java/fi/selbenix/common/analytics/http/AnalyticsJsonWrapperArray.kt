/*
 * Iterates like the wrapped iterable but prints it as Gson JSON.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson

class AnalyticsJsonWrapperArray<T>(private val iterable: Iterable<T>) : Iterable<T> by iterable {
    val gson = Gson()
    override fun toString(): String = gson.toJson(iterable)
}
