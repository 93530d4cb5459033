/*
 * Gson adapter that keeps a JSON subtree as raw text. Reading parses any value and reserializes it
 * to a string, and writing inserts the string as JSON.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class RawJsonAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter?, value: String?) {
        // jsonValue writes the string verbatim, so it must already be valid JSON.
        out?.jsonValue(value)
    }

    override fun read(reader: JsonReader): String {
        return JsonParser().parse(reader).toString()
    }

}
