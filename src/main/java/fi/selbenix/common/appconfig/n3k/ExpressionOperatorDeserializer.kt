/*
 * Maps an operator token read from JSON, such as "+" or "??", to its ExpressionOperator constant,
 * and rejects null, non-primitive or unknown input with JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionOperatorDeserializer : JsonDeserializer<ExpressionOperator> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ExpressionOperator {
        if (json == null) {
            throw JsonParseException("Can't parse null")
        }
        // Arrays, objects and JsonNull are not primitives, so they stop here before any string
        // conversion.
        if (!json.isJsonPrimitive) {
            throw JsonParseException("Operator must be a primitive")
        }
        // A numeric or boolean primitive still converts to a string, so 5 becomes "5" and then
        // fails below as unrecognized.
        val operatorString = json.asJsonPrimitive.asString
        // Matching is exact and case-sensitive with no trimming: " +" fails, and "<=" never
        // matches "<" because whole strings are compared.
        when (operatorString) {
            "*" -> return ExpressionOperator.MULTIPLICATION
            "+" -> return ExpressionOperator.ADDITION
            "-" -> return ExpressionOperator.SUBTRACTION
            "/" -> return ExpressionOperator.DIVISION
            "<" -> return ExpressionOperator.LT
            ">" -> return ExpressionOperator.GT
            "!=" -> return ExpressionOperator.NOT_EQUALS
            "&&" -> return ExpressionOperator.AND
            "<=" -> return ExpressionOperator.LTE
            "==" -> return ExpressionOperator.EQUALS
            ">=" -> return ExpressionOperator.GTE
            "??" -> return ExpressionOperator.NIL_COALESCE
            "||" -> return ExpressionOperator.OR
        }
        throw JsonParseException("Unrecognized operator string '$operatorString'")
    }
}
