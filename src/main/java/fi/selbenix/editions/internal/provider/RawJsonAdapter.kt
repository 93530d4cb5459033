/*
 * Gson adapter that keeps a JSON value as raw text: read re-serializes the parsed value, write
 * emits the string unquoted.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class RawJsonAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader?): String
            = JsonParser().parse(reader).toString()

    override fun write(writer: JsonWriter?, value: String?) {
        writer?.jsonValue(value)
    }
}
