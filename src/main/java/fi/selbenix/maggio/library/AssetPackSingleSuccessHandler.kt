/*
 * Success callback that runs once the download promise resolves. It reads the shared
 * AssetPackHolder and completes the single subject with that pack.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.subjects.SingleSubject

internal class AssetPackSingleSuccessHandler(
    private val singleSubject: SingleSubject<AssetPack>
) : (Unit) -> Unit {
    override fun invoke(result: Unit) {
        val assetPack = AssetPackHolder.assetPack

        if (assetPack != null) {
            singleSubject.onSuccess(assetPack)
        } else {
            // A resolved promise with no stored pack still fails the subject, so subscribers never
            // receive a null pack.
            singleSubject.onError(Exception("Promise succeeded but no asset pack found"))
        }
    }
}
