package fi.selbenix.maggio.library.news

import androidx.annotation.WorkerThread
import com.google.gson.JsonElement
import com.google.gson.JsonObject

@WorkerThread
internal fun parseString(
    key: String,
    dict: JsonObject,
): String? = parseString(dict[key])

internal fun parseString(element: JsonElement?): String? {
    // Null and non-primitive elements such as objects, arrays and JSON null give null.
    if (!(element != null && element.isJsonPrimitive)) {
        return null
    }
    val primitive = element.asJsonPrimitive
    // Numbers and booleans are not converted to strings; they give null.
    return if (primitive.isString) primitive.asString else null
}
