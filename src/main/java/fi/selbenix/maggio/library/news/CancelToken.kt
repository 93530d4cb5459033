/*
 * One-shot cancellation flag that runs at most one callback, on the first cancel.
 */
package fi.selbenix.maggio.library.news

class CancelToken {
    private var cancelled: Boolean = false
    private var cancelCallback: (() -> Unit)? = null

    fun cancel() {
        if (cancelled) {
            return
        }

        cancelled = true

        cancelCallback?.invoke()
        cancelCallback = null
    }

    val isCancelled: Boolean
        get() = cancelled

    /**
     * This replaces any earlier callback. A callback registered after cancel() is stored but never
     * invoked.
     */
    fun whenCancelled(completion: () -> Unit) {
        cancelCallback = completion
    }
}
