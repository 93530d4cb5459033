package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.AppConfigListenerObservable
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Provides N3000 layout specification based on app config and assets found from AssetPacks.
 *
 * - When the constructor is called, it will subscribe to `appConfigObservable` and
 *   `assetAccessObservable`. If either terminates, this object will terminate too.
 *
 * - `observer` receives the most recent selection, once one has been made.
 *
 * - If N3000 features app config section is missing, or its asset does not exist, or its asset is
 *   ill-formed, the specification returned is null.
 */
class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>
) : Observable<ConfigSelector.Selection>() {

    sealed class Selection {
        object NoSpecFound : Selection() {
            override val specification: LayoutSpecification? = null
        }
        data class Spec(override val specification: LayoutSpecification) : Selection()

        abstract val specification: LayoutSpecification?
    }

    /**
     * The subject has no value until the pipeline first emits, so subscribers wait for the first
     * selection and then get the latest one replayed.
     */
    private val specSubject = BehaviorSubject.create<Selection>()

    /**
     * Reads the subject directly, so this is null both before any selection and when NoSpecFound
     * was selected.
     */
    val layoutSpec: LayoutSpecification?
        get() = when (val spec = specSubject.value) {
            is Selection.Spec -> spec.specification
            Selection.NoSpecFound, null -> null
        }

    override fun subscribeActual(observer: Observer<in Selection>?) {
        if (observer != null) {
            // Subscribers attach to the subject rather than the pipeline, so each gets the latest
            // selection without restarting the asset load.
            specSubject.subscribe(KeepAliveDisposable.WrappingObserver(observer, this))
        }
    }

    data class N3KConfig(val layoutSpec: LayoutSpecification?, val assetName: String?)

    init {
        /**
         * combineLatest emits only after both sources have emitted once, and again whenever either
         * changes; a terminal event from either source reaches specSubject.
         */
        Observable.combineLatest(appConfigObservable, assetAccessObservable) { appCfg, assetAccess ->
            Pair(appCfg, assetAccess)
        }
            .observeOn(Schedulers.io())
            .map { ConfigSelectorKt.loadConfigAsset(it.first, it.second) }
            .observeOn(Schedulers.computation())
            .map { ConfigSelectorKt.processAsset(it) }
            .map { ConfigSelectorKt.findSpecification(it) }
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe(specSubject)
    }

    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector {
            return ConfigSelector(
                appConfigObservable = AppConfigListenerObservable(userProfile)
                    .map {
                        N3KConfig(it?.news3000Config, it?.news3000Asset)
                    }
                    .distinctUntilChanged(),
                assetAccessObservable = AssetPackHolder.getAssetPackObservable()
                    .distinctUntilChanged { assetPack: AssetPack -> assetPack.assetsDir }
                    .map { AssetAccess.newWithAssetPack(it) })
        }
    }
}
