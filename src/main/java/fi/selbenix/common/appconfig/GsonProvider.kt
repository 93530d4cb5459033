/*
 * Builds one shared Gson on first use, reading Date, Guid and URL values through the parsers
 * registered here; AppconfigHolder parses with it.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

object GsonProvider {
    val defaultGson: Gson by lazy {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(Date::class.java, DateParser())
        builder.registerTypeAdapter(Guid::class.java, GuidParser())
        builder.registerTypeAdapter(URL::class.java, UrlParser())
        builder.create()
    }
}
