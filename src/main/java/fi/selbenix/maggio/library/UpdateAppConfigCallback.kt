/*
 * Function object that passes the update result unchanged to the wrapped callback.
 */
package fi.selbenix.maggio.library

internal class UpdateAppConfigCallback(
    private val callback: (Boolean) -> Unit,
) : (Boolean) -> Unit {

    override fun invoke(updateResult: Boolean) {
        callback(updateResult)
    }
}
