/*
 * Checks conditions in soft or hard mode: with hardAssertionsEnabled a failure throws
 * AssertionError, otherwise it logs an error and prints the stack.
 */
package fi.selbenix.common

object RAssert {
    var hardAssertionsEnabled: Boolean = false

    /**
     * The block runs only on failure in soft mode, since the throw exits first.
     */
    fun assert(condition: Boolean, block: () -> Any?) {
        if (condition) return
        if (hardAssertionsEnabled)
            throw AssertionError("Assertion failure!")
        else
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
            block()
    }

    /**
     * Always fails; the empty default block lets callers omit it.
     */
    inline fun fail(block: () -> Any? = {}) {
        if (hardAssertionsEnabled)
            throw AssertionError("Assertion failure!")
        else
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
            block()
    }

    inline fun assert(condition: Boolean) {
        if (condition) return
        if (hardAssertionsEnabled)
            throw AssertionError("Assertion failure!")
        else
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
    }
}
