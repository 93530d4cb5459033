/*
 * Supplies null wherever a no-argument function with a nullable result is expected.
 */
package fi.selbenix.maggio.library.news

/**
 * A [Function0] that always returns null.
 */
internal class NullSupplier : () -> Nothing? {
    /**
     * Returns null; Nothing? allows no other value.
     */
    override fun invoke(): Nothing? {
        return null
    }
}
