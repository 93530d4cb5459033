package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Used to hold the current asset pack that will be shared between different features. Also provides a
 * caching [AssetAccess] instance that uses the held asset pack.
 */
public object AssetPackHolder {

    /**
     * The currently held asset pack, or null if none has been injected.
     */
    public var assetPack: AssetPack? = null
        private set

    /**
     * A BehaviorSubject replays the latest pack to each new subscriber, and emits nothing until
     * the first injection.
     */
    private val assetPackSubject = BehaviorSubject.create<AssetPack>()
    public fun getAssetPackObservable(): Observable<AssetPack> {
        return assetPackSubject
    }

    /**
     * Caching [AssetAccess] backed by the held asset pack.
     */
    public var cachingAssetAccess: AssetAccess? = null
        private set

    /**
     * The pack and its caching access are set before the subject emits, so subscribers see
     * consistent state.
     */
    public fun injectAssetPack(assetPack: AssetPack) {
        this.assetPack = assetPack
        cachingAssetAccess = AssetAccess.newCachingWithAssetPack(assetPack)
        assetPackSubject.onNext(assetPack)
    }

}
