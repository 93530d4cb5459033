/*
 * Error callback that passes a failed asset pack exception on to the single subject as its error.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.rxjava.subjects.SingleSubject

internal class AssetPackSingleErrorHandler(
    private val singleSubject: SingleSubject<AssetPack>
) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        singleSubject.onError(exception)
    }
}
