/*
 * Gives a constant true result wherever a no-argument Boolean function is expected.
 */
package fi.selbenix.maggio.library.news

/**
 * Always returns true.
 */
internal class AlwaysTrueSupplier : () -> Boolean {
    /**
     * Returns true on every call and ignores all state.
     */
    override fun invoke(): Boolean {
        return true
    }
}
