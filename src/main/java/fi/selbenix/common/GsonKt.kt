/*
 * Adds lookups on Gson trees that return null when a member is absent or of another type, while
 * tryObjectWithName throws JsonParseException instead.
 */
@file:JvmName("GsonKt")

package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

fun JsonObject.arrayWithName(name: String): JsonArray? {
    return get(name) as? JsonArray
}

fun JsonPrimitive.getStringValueOrNull(): String? {
    if (isString) {
        return asString
    } else {
        return null
    }
}

fun JsonObject.objectWithName(name: String): JsonObject? {
    return get(name) as? JsonObject
}

fun JsonObject.tryObjectWithName(name: String): JsonObject {
    if (!has(name)) throw JsonParseException("Expected to find array with name $name in $this")
    val element = get(name)
    if (element !is JsonObject) throw JsonParseException("Expected value with name $name in $this to be an object")
    return element
}

/**
 * T is reified, so the cast is checked at runtime and a member of another type yields null.
 */
inline fun <reified T> valueWithName(obj: JsonObject, name: String): T? {
    return obj.get(name) as? T
}

/**
 * JsonNull, objects and arrays give null, and so do number and boolean primitives because isString
 * is false.
 */
fun JsonElement.getStringValueOrNull(): String? = (this as? JsonPrimitive)?.getStringValueOrNull()
