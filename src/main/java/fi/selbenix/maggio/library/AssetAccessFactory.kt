/*
 * Turns an asset pack into an AssetAccess by passing it to the companion's newWithAssetPack on
 * each call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.n3k.AssetAccess

internal class AssetAccessFactory(
    private val receiver: AssetAccess.Companion
) : (AssetPack) -> AssetAccess by {receiver.newWithAssetPack(it)}
