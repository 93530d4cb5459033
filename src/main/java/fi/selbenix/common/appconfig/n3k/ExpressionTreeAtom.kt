/*
 * Holds the leaf values of an expression tree: a plain number, a number with a size unit, a
 * reference, or a string. SerializedName sets the short JSON keys n, u and ref for those fields.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

sealed class ExpressionTreeAtom {
    data class Number(val number: Double) : ExpressionTreeAtom()
    data class NumberAndUnit(
        @SerializedName("n") val number: Double,
        @SerializedName("u") val unit: SizeUnit
    ) : ExpressionTreeAtom()
    data class Reference(
        @SerializedName("ref") val reference: ExpressionTreeReference
    ) : ExpressionTreeAtom()
    /**
     * This nested String shadows kotlin.String inside the class, so its field type has to be
     * written fully qualified.
     */
    data class String(val string: kotlin.String) : ExpressionTreeAtom()

    val asNumber: Number?
        get() {
            return this as? Number
        }

    val asNumberAndUnit: NumberAndUnit?
        get() {
            return this as? NumberAndUnit
        }

    val asReference: Reference?
        get() {
            return this as? Reference
        }

    val asString: String?
        get() {
            return this as? String
        }
}
