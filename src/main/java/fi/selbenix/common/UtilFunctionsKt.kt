/*
 * Turns any Exception from the block into a logged warning and a null result.
 */
@file:JvmName("UtilFunctionsKt")

package fi.selbenix.common

fun <T> tryCatch(block: () -> T): T? {
    try {
        return block()
    } catch (e: Exception) {
        Log.warn(e)
        return null
    }
}
