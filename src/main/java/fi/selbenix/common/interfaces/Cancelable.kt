/*
 * Lets a caller stop work under way and later check through isCanceled that it did.
 */
package fi.selbenix.common.interfaces

/**
 * Something started that can be stopped before it completes.
 */
interface Cancelable {
    /** True once [cancel] has been called. */
    val isCanceled: Boolean

    fun cancel()
}
