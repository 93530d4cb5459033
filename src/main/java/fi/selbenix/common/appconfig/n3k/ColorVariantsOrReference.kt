/*
 * Either concrete color variants or a string-list reference; asValue and asRef give null on
 * mismatch.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()

    val asValue get() = this as? Value
    val asRef get() = this as? Ref
}
