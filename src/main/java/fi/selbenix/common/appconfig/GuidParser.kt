/*
 * Gson deserializer that reads a JSON string as a Guid and turns failures into JsonParseException.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import fi.selbenix.common.Guid
import java.lang.reflect.Type

class GuidParser : JsonDeserializer<Guid> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Guid {
        val guidAsString = json?.asString ?: throw JsonParseException("could not get guid")
        // A null from Guid.newGuid, as for text it cannot read, fails with that text in the
        // message.
        return Guid.newGuid(guidAsString) ?: throw JsonParseException("invalid guid $guidAsString")
    }
}
