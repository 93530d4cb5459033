/*
 * Reports go through the ErrorReporting configured last. The field is volatile, so a reporter set
 * on one thread is seen by sends on other threads.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * Sends error reports to the ErrorReporting that the app configures; until then they are only
 * logged.
 */
object RichieErrorReporting {
    @Volatile
    private var errorReporting: ErrorReporting? = null

    fun configure(errorReporting: ErrorReporting) {
        this.errorReporting = errorReporting
    }

    fun sendErrorReport(message: String) {
        errorReporting?.sendErrorReport(message) ?: Log.error(message)
    }

    fun sendErrorReport(throwable: Throwable) {
        errorReporting?.sendErrorReport(throwable) ?: Log.error(throwable)
    }
}
